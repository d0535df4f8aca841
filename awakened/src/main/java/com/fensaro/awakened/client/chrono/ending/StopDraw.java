/*
 * Bundles the per-call render state shared by stop-ending draws. World positions go through rel
 * before drawing, and the layer and partial tick pass straight through to the glass calls.
 */
package com.fensaro.awakened.client.chrono.ending;

import com.fensaro.awakened.client.render.ChronoGlass;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

/**
 * Everything a stop-ending draw call needs.
 *
 * @param pose        the pose to draw with
 * @param vc          the vertex sink
 * @param layer       the glass layer being drawn
 * @param cam         the camera position; {@link #rel(Vec3)} makes world positions relative to it
 * @param partialTick the render partial tick
 */
public record StopDraw(PoseStack.Pose pose, VertexConsumer vc, ChronoGlass.Layer layer, Vec3 cam, float partialTick) {
    /**
     * Expects a world position; passing an already camera-relative vector would shift it by the
     * camera a second time.
     */
    public Vec3 rel(Vec3 world) {
        return world.subtract(cam);
    }
}
