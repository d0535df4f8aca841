/*
 * Renders the Overseer mob with an OverseerModel baked from its own model layer and the same fixed
 * texture for every instance, so entity state never changes which image is drawn.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.OverseerEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class OverseerRenderer extends MobRenderer<OverseerEntity, OverseerModel<OverseerEntity>> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("awakened", "textures/entity/overseer.png");

    public OverseerRenderer(EntityRendererProvider.Context ctx) {
        // The 0.9F passed to MobRenderer is the radius of the round ground shadow.
        super(ctx, new OverseerModel<>(ctx.bakeLayer(OverseerModel.LAYER)), 0.9F);
    }

    @Override
    public ResourceLocation getTextureLocation(OverseerEntity entity) {
        return TEXTURE;
    }
}
