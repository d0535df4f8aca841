/*
 * Wraps a vertex consumer so that vertices pushed in bulk through Sodium's writer interface have
 * their colour scaled before they reach the inner consumer. push rewrites the packed colour of
 * every vertex in the buffer in place, then forwards the whole block unchanged in count and
 * format. canUseIntrinsics reports whether the inner consumer exposes a Sodium writer, and it is
 * checked once at construction.
 */
package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import net.caffeinemc.mods.sodium.api.util.ColorABGR;
import net.caffeinemc.mods.sodium.api.vertex.attributes.common.ColorAttribute;
import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;

import org.lwjgl.system.MemoryStack;

/**
 * Ghost consumer that also accepts bulk vertex pushes through Sodium's {@link VertexBufferWriter},
 * scaling the packed color attribute of each vertex in memory before forwarding it.
 */
final class SodiumGhostVertexConsumer extends GhostVertexConsumer implements VertexBufferWriter {

    private final boolean canUseIntrinsics;

    SodiumGhostVertexConsumer(VertexConsumer inner, float alpha, float red, float green, float blue) {
        super(inner, alpha, red, green, blue);
        this.canUseIntrinsics = VertexBufferWriter.tryOf(inner) != null;
    }

    public boolean canUseIntrinsics() { return canUseIntrinsics; }

    @Override
    public void push(MemoryStack stack, long ptr, int count, VertexFormat format) {
        int colorOffset = format.getOffset(VertexFormatElement.COLOR);
        // Formats without a colour element are forwarded untouched.
        if (colorOffset >= 0) {
            long stride = format.getVertexSize();
            for (int i = 0; i < count; i++) {
                // Each vertex record is stride bytes long, and stride is a long, so the offset
                // product is computed in long.
                long colorPtr = ptr + i * stride + colorOffset;
                ColorAttribute.set(colorPtr, scale(ColorAttribute.get(colorPtr)));
            }
        }
        VertexBufferWriter.of(inner).push(stack, ptr, count, format);
    }

    private int scale(int abgr) {
        int r = clamp((int) (ColorABGR.unpackRed(abgr) * red));
        int g = clamp((int) (ColorABGR.unpackGreen(abgr) * green));
        int b = clamp((int) (ColorABGR.unpackBlue(abgr) * blue));
        int a = clamp((int) (ColorABGR.unpackAlpha(abgr) * alpha));
        // Repacks in ABGR order with red in the low byte. Clamping first means factors above 1
        // saturate at 255 instead of spilling into the neighbouring byte.
        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    private static int clamp(int channel) {
        return channel < 0 ? 0 : (channel > 255 ? 255 : channel);
    }
}
