/*
 * A renderer for kinetic projectiles that leaves submit empty, so the entity shows nothing of its
 * own.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.projectile.KineticProjectile;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * Renderer for kinetic projectiles that have no visible body.
 */
public final class InvisibleProjectileRenderer extends EntityRenderer<KineticProjectile, EntityRenderState> {

    public InvisibleProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public EntityRenderState createRenderState() {
        // A bare state: nothing is drawn, so nothing is needed beyond the defaults.
        return new EntityRenderState();
    }

    // submit is left as inherited, which intentionally draws nothing.
}
