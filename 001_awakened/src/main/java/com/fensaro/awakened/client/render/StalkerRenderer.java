/*
 * Renders the stalker mob with a StalkerModel baked from its own layer and one fixed texture.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.StalkerEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/** The stalker mob renderer. */
public class StalkerRenderer extends MobRenderer<StalkerEntity, StalkerModel> {

    /**
     * The same texture serves every stalker, since getTextureLocation ignores the entity.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "awakened", "textures/entity/stalker.png");

    public StalkerRenderer(EntityRendererProvider.Context ctx) {
        // 0.4f is the radius of the round shadow MobRenderer draws under the mob.
        super(ctx, new StalkerModel(ctx.bakeLayer(StalkerModel.LAYER)), 0.4f);
    }

    @Override
    public ResourceLocation getTextureLocation(StalkerEntity entity) {
        return TEXTURE;
    }
}
