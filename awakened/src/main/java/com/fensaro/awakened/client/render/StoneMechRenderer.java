/*
 * Renders the stone mech with a StoneMechModel baked from its layer, one fixed texture and a 0.9
 * shadow radius. extractRenderState runs the base fill first and then copies the entity's action,
 * action progress and assembling flag into the state, where the model can read them.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.earth.StoneMechEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public class StoneMechRenderer extends MobRenderer<StoneMechEntity, StoneMechRenderState, StoneMechModel> {
    /**
     * Package-private, so other classes in this package can refer to the same texture.
     */
    static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("awakened",
            "textures/entity/stone_mech.png");

    public StoneMechRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new StoneMechModel(ctx.bakeLayer(StoneMechModel.LAYER)), 0.9f);
    }

    @Override
    public Identifier getTextureLocation(StoneMechRenderState state) {
        return TEXTURE;
    }

    @Override
    public StoneMechRenderState createRenderState() {
        return new StoneMechRenderState();
    }

    @Override
    public void extractRenderState(StoneMechEntity entity, StoneMechRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Read after the super call so the entity-specific fields are added on top of the base
        // living-entity state.
        state.action = entity.getAction();
        state.actionProgress = entity.getActionProgress();
        state.assembling = entity.isAssembling();
    }
}
