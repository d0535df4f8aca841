/*
 * Draws the seal as a spinning, tilted cage around a pulsing core, and adds a glowing crack
 * overlay once it has taken hits. extractRenderState copies the block light and the hit count into
 * the render state. submit then hands these to draw, along with three callbacks that each submit
 * one model part with its own texture and render type. draw does all the pose maths and the tint
 * values, so the callbacks only choose what gets drawn. Its nested push/pop pairs must stay
 * balanced.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.ArbiterSealEntity;
import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/** Spinning Seal; crack-light and core-swell grow with the hits it has taken. */
public final class ArbiterSealRenderer extends EntityRenderer<ArbiterSealEntity, ArbiterSealRenderState> {
    private static final Identifier TEXTURE = AwId.of("textures/entity/arbiter_seal.png");
    private static final Identifier CRACKS = AwId.of("textures/entity/arbiter_seal_cracks.png");
    /**
     * Degrees of yaw per tick, so one full turn takes 225 ticks.
     */
    private static final float SPIN_PER_TICK = 1.6F;
    private static final float TUMBLE_DEG = 14.0F;

    private final ModelPart cage;
    private final ModelPart core;

    public ArbiterSealRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        ModelPart root = ctx.bakeLayer(ArbiterSealModel.LAYER);
        this.cage = root.getChild("cage");
        this.core = root.getChild("core");
    }

    @Override
    public ArbiterSealRenderState createRenderState() {
        return new ArbiterSealRenderState();
    }

    @Override
    public void extractRenderState(ArbiterSealEntity entity, ArbiterSealRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.light = LevelRenderer.getLightColor(entity.level(), entity.blockPosition());
        state.hitsTaken = entity.hitsTaken();
    }

    @Override
    public void submit(ArbiterSealRenderState state, PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector, CameraRenderState cameraState) {
        super.submit(state, poseStack, submitNodeCollector, cameraState);
        draw(poseStack, state.ageInTicks, state.hitsTaken, state.light,
                (pose, light, tint) -> submitNodeCollector.submitModelPart(cage, pose,
                        RenderTypes.entityCutoutNoCull(TEXTURE), light, OverlayTexture.NO_OVERLAY, null, tint, null),
                (pose, light, tint) -> submitNodeCollector.submitModelPart(core, pose,
                        RenderTypes.entityCutoutNoCull(TEXTURE), light, OverlayTexture.NO_OVERLAY, null, tint, null),
                (pose, light, tint) -> submitNodeCollector.submitModelPart(cage, pose,
                        RenderTypes.entityTranslucentEmissive(CRACKS), light, OverlayTexture.NO_OVERLAY, null, tint, null));
    }

    private void draw(PoseStack poseStack, float ageInTicks, int hitsTaken, int light,
            PartSubmit submitCage, PartSubmit submitCore, PartSubmit submitCracks) {
        // Since Math.max(1, 2) is always 2, wear is hitsTaken / 2 clamped to [0, 1]: 0 hits gives
        // 0, 1 hit gives 0.5, and 2 or more give 1.
        float wear = net.minecraft.util.Mth.clamp(hitsTaken / (float) Math.max(1, 2), 0F, 1F);
        // Heartbeat swings between 0 and 1, and it beats faster as wear grows: 0.12 rad per tick
        // at no wear, 0.29 at wear 0.5, and 0.46 at full wear.
        float heartbeat = 0.5F + 0.5F * net.minecraft.util.Mth.sin(ageInTicks * (0.12F + 0.34F * wear));
        poseStack.pushPose();
        poseStack.translate(0.0F, 0.35F, 0.0F);
        poseStack.mulPose(Axis.YP.rotationDegrees(ageInTicks * SPIN_PER_TICK));
        poseStack.mulPose(Axis.ZP.rotationDegrees(TUMBLE_DEG));
        // The cage grey dims from 255 at no wear to 210 at full wear; at wear 0.5 it is (int)
        // 232.5 = 232.
        int cage = (int) (255F - wear * 45F);
        submitCage.submit(poseStack, light, 0xFF000000 | cage << 16 | cage << 8 | cage);
        if (wear > 0F) {
            // The crack alpha pulses with heartbeat: at wear 0.5 it spans 0.575 to 0.785, and at
            // wear 1 it spans 0.80 to 1.12, clamped to 1. At zero wear the overlay is skipped
            // entirely.
            float crackGlow = net.minecraft.util.Mth.clamp(0.35F + 0.45F * wear + (0.10F + 0.22F * wear) * heartbeat, 0F, 1F);
            // Cracks and core are drawn full bright.
            submitCracks.submit(poseStack, 15728880, ((int) (crackGlow * 255F)) << 24 | 0x00FFFFFF);
        }
        // Swell is the depth of the core's brightness pulse: at no wear the core runs from about
        // 229 to 255, and at full wear from about 188 to 255.
        float swell = 0.10F + 0.16F * wear;
        int coreBright = (int) (255F * ((1F - swell) + swell * heartbeat));
        // The inner push keeps the core's scale from reaching anything submitted after it, and the
        // pop just after the core submit undoes it.
        poseStack.pushPose();
        // The core grows by up to 18% at full wear on a peak beat, and stays at scale 1 when there
        // is no wear.
        float coreScale = 1F + wear * (0.05F + 0.13F * heartbeat);
        poseStack.scale(coreScale, coreScale, coreScale);
        submitCore.submit(poseStack, 15728880, 0xFF000000 | coreBright << 16 | coreBright << 8 | coreBright);
        poseStack.popPose();
        poseStack.popPose();
    }

    @FunctionalInterface
    private interface PartSubmit {
        void submit(PoseStack pose, int light, int tint);
    }
}
