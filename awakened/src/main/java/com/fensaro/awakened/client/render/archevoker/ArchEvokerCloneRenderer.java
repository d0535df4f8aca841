/*
 * Renders a clone with the caster's model layer, scale and texture, all read from
 * ArchEvokerRenderer, so a change there applies to both. The 0.6 passed to the superclass is the
 * shadow radius.
 */
package com.fensaro.awakened.client.render.archevoker;

import com.fensaro.awakened.content.entity.archevoker.ArchEvokerCloneEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

/** Draws an Arch-Evoker clone exactly like its caster, so the decoys cannot be told apart; clones never cast. */
public class ArchEvokerCloneRenderer extends MobRenderer<ArchEvokerCloneEntity, ArchEvokerModel.State, ArchEvokerModel> {

    public ArchEvokerCloneRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new ArchEvokerModel(ctx.bakeLayer(ArchEvokerModel.LAYER)), 0.6F);
    }

    @Override
    protected void scale(ArchEvokerModel.State state, PoseStack poseStack) {
        // Equal scale on all three axes keeps the clone's proportions matching the caster's.
        poseStack.scale(ArchEvokerRenderer.SCALE, ArchEvokerRenderer.SCALE, ArchEvokerRenderer.SCALE);
    }

    @Override
    public Identifier getTextureLocation(ArchEvokerModel.State state) {
        return ArchEvokerRenderer.TEXTURE;
    }

    @Override
    public ArchEvokerModel.State createRenderState() {
        return new ArchEvokerModel.State();
    }
}
