/*
 * A renderer for kinetic projectiles that leaves render empty, so the entity shows nothing of its
 * own.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;

/**
 * Renderer for kinetic projectiles that have no visible body.
 */
public final class InvisibleProjectileRenderer extends EntityRenderer<KineticProjectile> {

    public InvisibleProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public Identifier getTextureLocation(KineticProjectile entity) {
        // No texture is needed because nothing is drawn.
        return null;
    }

    @Override
    public void render(KineticProjectile entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
        // Intentionally draws nothing.
    }

}
