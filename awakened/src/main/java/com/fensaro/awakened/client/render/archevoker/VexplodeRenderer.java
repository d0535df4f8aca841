/*
 * Renders the Vexplode with one texture, a 0.3-block shadow and the plain shared living state,
 * since its model reads nothing else.
 */
package com.fensaro.awakened.client.render.archevoker;

import com.fensaro.awakened.content.entity.archevoker.VexplodeEntity;
import com.fensaro.awakened.core.AwId;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

/** Draws the Vexplode full-bright, as vanilla draws vexes. */
public class VexplodeRenderer extends MobRenderer<VexplodeEntity, LivingEntityRenderState, VexplodeModel> {
    private static final Identifier TEXTURE = AwId.of("textures/entity/vexplode.png");

    public VexplodeRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new VexplodeModel(ctx.bakeLayer(VexplodeModel.LAYER)), 0.3F);
    }

    @Override
    protected int getBlockLightLevel(VexplodeEntity entity, BlockPos pos) {
        // Returning 15, the maximum block light, ignores the light at pos, so the body is drawn
        // full-bright even in darkness.
        return 15;
    }

    @Override
    public Identifier getTextureLocation(LivingEntityRenderState state) {
        return TEXTURE;
    }

    @Override
    public LivingEntityRenderState createRenderState() {
        // There is no extractRenderState override: the base renderer fills this state, and the
        // model needs only its age.
        return new LivingEntityRenderState();
    }
}
