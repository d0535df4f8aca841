/*
 * Renders Varkos. Each frame a fresh state is filled by the base mob renderer, then given the
 * entity's action and its progress. VarkosModel's setupAnim switches on these to pick the bow,
 * slash, lunge or iai pose. The whole model is scaled evenly before drawing, and one texture is
 * used.
 */
package com.fensaro.awakened.client.render.duelist;

import com.fensaro.awakened.content.entity.duelist.VarkosEntity;
import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

/** Draws Varkos at his full height, posed by his running move. */
public class VarkosRenderer extends MobRenderer<VarkosEntity, VarkosModel.State, VarkosModel> {
    private static final Identifier TEXTURE = AwId.of("textures/entity/varkos.png");

    /** The model is 32 pixels (2 blocks) tall; Varkos stands 3.31. */
    private static final float SCALE = 3.31F / 2.0F;

    public VarkosRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new VarkosModel(ctx.bakeLayer(VarkosModel.LAYER)), 0.6F);
    }

    @Override
    protected void scale(VarkosModel.State state, PoseStack poseStack) {
        // 3.31 / 2.0 = 1.655 on every axis, so the 2-block model draws 3.31 blocks tall.
        poseStack.scale(SCALE, SCALE, SCALE);
    }

    @Override
    public Identifier getTextureLocation(VarkosModel.State state) {
        return TEXTURE;
    }

    @Override
    public VarkosModel.State createRenderState() {
        return new VarkosModel.State();
    }

    @Override
    public void extractRenderState(VarkosEntity entity, VarkosModel.State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // These are copied after super so they add to the shared fields. An action the model's
        // switch does not match leaves only the walking pose.
        state.action = entity.getAction();
        state.actionProgress = entity.getActionProgress();
    }
}
