package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.vfx.VfxEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.Map;

/**
 * Registry of code-composed VFX drawers, keyed by VFX kind. A composite reads
 * {@link VfxRenderState} and draws through a {@link VfxDraw.Sink}.
 */
public final class VfxComposites {

    /**
     * EnumMap keeps one drawer per kind and rejects a null kind with NullPointerException.
     */
    private static final Map<VfxEntity.Kind, Drawer> REGISTRY = new EnumMap<>(VfxEntity.Kind.class);

    private VfxComposites() {
    }

    @FunctionalInterface
    public interface Drawer {
        void draw(PoseStack poseStack, VfxDraw.Sink sink, VfxRenderState s, float partialTick);
    }

    /** Register (or replace) the composite drawer for a kind. */
    public static void register(VfxEntity.Kind kind, Drawer drawer) {
        REGISTRY.put(kind, drawer);
    }

    /** @return the registered composite for {@code kind}, or {@code null} when none
     *          is registered. */
    static Drawer get(VfxEntity.Kind kind) {
        // A kind registered with a null drawer looks the same here as an unregistered one.
        return REGISTRY.get(kind);
    }
}
