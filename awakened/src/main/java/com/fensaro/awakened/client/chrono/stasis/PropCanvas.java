/*
 * Wraps a pose stack, a block sink and a fixed light value, so props are built as scaled unit
 * blocks. box and column push and pop around each block and leave the stack as they found it.
 * bodyFrame changes the stack without pushing, so the caller must balance it. Every block is drawn
 * with the light given at construction.
 */
package com.fensaro.awakened.client.chrono.stasis;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;

/**
 * A small helper over a {@link PoseStack} for building props out of scaled blocks.
 *
 * <p>{@link #bodyFrame(float)} rotates the canvas into a body's yaw, so later boxes are laid out in
 * body space, one unit per block.
 */
public final class PropCanvas {
    /** Where a block is drawn; supplied by the renderer. */
    @FunctionalInterface
    public interface BlockSink {
        void block(PoseStack pose, BlockState state, int light);
    }

    private final PoseStack pose;
    private final BlockSink sink;
    private final int light;

    public PropCanvas(PoseStack pose, BlockSink sink, int light) {
        this.pose = pose;
        this.sink = sink;
        this.light = light;
    }

    /** The underlying pose stack. */
    public PoseStack pose() {
        return pose;
    }

    /** Rotates the canvas about Y by the negated body yaw, given in degrees. */
    public void bodyFrame(float bodyYawDegrees) {
        // A yaw of 90 degrees becomes a rotation of minus half pi radians about Y.
        pose.mulPose(new Quaternionf().rotationY(-bodyYawDegrees * Mth.DEG_TO_RAD));
    }

    /**
     * Axis-aligned box in the current frame: a unit block translated and scaled into place. A box
     * with a non-positive size on any axis draws nothing.
     */
    public void box(BlockState state, float x0, float y0, float z0, float x1, float y1, float z1) {
        float sx = x1 - x0;
        float sy = y1 - y0;
        float sz = z1 - z0;
        // Because of this guard, reversed corners (x1 below x0) draw nothing instead of a mirrored
        // block.
        if (sx <= 0 || sy <= 0 || sz <= 0) return;
        pose.pushPose();
        // Translating before scaling keeps the offset in unscaled frame units; in the other order,
        // x0 would be multiplied by sx.
        pose.translate(x0, y0, z0);
        pose.scale(sx, sy, sz);
        sink.block(pose, state, light);
        pose.popPose();
    }

    /** A box centred on (cx, cz) with the given half extents, spanning y0 to y1. */
    public void column(BlockState state, float cx, float cz, float halfX, float halfZ, float y0, float y1) {
        // cx 0 with halfX 0.25 spans x from -0.25 to 0.25.
        box(state, cx - halfX, y0, cz - halfZ, cx + halfX, y1, cz + halfZ);
    }
}
