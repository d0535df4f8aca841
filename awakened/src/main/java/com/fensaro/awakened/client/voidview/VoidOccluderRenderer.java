package com.fensaro.awakened.client.voidview;

import com.fensaro.awakened.core.voidview.VoidOccluderEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.resources.Identifier;

/**
 * Draws a void occluder as a solid black, two-sided sphere of the entity's radius around it, so the void reads
 * as a hole from outside as well as from within.
 */
public final class VoidOccluderRenderer extends EntityRenderer<VoidOccluderEntity, VoidOccluderRenderer.State> {
    /** Plain white, so the vertex colour (black) is all that shows. */
    private static final Identifier WHITE = Identifier.withDefaultNamespace("textures/misc/white.png");

    public static final class State extends EntityRenderState {
        public float radius = 1f;
    }

    public VoidOccluderRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected boolean affectedByCulling(VoidOccluderEntity entity) {
        // The sphere reaches far past the entity's own box.
        return false;
    }

    @Override
    public void extractRenderState(VoidOccluderEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.radius = entity.radius();
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        float r = state.radius;
        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutoutNoCull(WHITE),
                (pose, vc) -> VoidViewRenderer.shellQuads(pose, vc, r));
    }
}
