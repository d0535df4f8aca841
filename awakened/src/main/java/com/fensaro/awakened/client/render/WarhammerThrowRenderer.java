/*
 * Draws the thrown warhammer entity as its flat item sprite, using the stock thrown-item renderer
 * at one and a half times size.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.exosavant.WarhammerThrowEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;

public final class WarhammerThrowRenderer extends ThrownItemRenderer<WarhammerThrowEntity> {
    public WarhammerThrowRenderer(EntityRendererProvider.Context context) {
        // Scale 1.5 enlarges the sprite; false keeps world lighting instead of full-bright
        // drawing.
        super(context, 1.5F, false);
    }
}
