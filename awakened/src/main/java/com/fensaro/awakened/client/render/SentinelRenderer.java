/*
 * Draws the sentinel mob with its baked model, a fixed texture, a 1.4 shadow radius and an extra
 * glow layer. Each frame, extractRenderState copies the entity's action, action progress,
 * escalation, absorbed mask and its staggered, shielded and hovering flags into the reusable
 * render state. The model and the glow layer then read only that snapshot, not the live entity.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.sentinel.SentinelEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

public class SentinelRenderer extends MobRenderer<SentinelEntity, SentinelRenderState, SentinelModel> {

    static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("awakened", "textures/entity/sentinel.png");

    public SentinelRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new SentinelModel(ctx.bakeLayer(SentinelModel.LAYER)), 1.4F);
        addLayer(new SentinelGlowLayer(this));
    }

    @Override
    public Identifier getTextureLocation(SentinelRenderState state) { return TEXTURE; }

    @Override
    public SentinelRenderState createRenderState() { return new SentinelRenderState(); }

    @Override
    public void extractRenderState(SentinelEntity entity, SentinelRenderState state, float partialTick) {
        // The parent call must run first, because it fills the shared position, rotation and
        // living fields that the sentinel values are added to.
        super.extractRenderState(entity, state, partialTick);
        state.action         = entity.getAction();
        state.actionProgress = entity.getActionProgress();
        state.escalation     = entity.getEscalation();
        state.absorbedMask   = entity.getAbsorbedMask();
        state.staggered      = entity.isStaggered();
        state.shielded       = entity.isShielded();
        state.hovering       = entity.isHovering();
    }
}
