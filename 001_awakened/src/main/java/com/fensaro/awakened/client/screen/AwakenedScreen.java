/*
 * Base for the mod's screens; it only overrides Screen's blurred-background pass so that nothing
 * gets blurred behind them.
 */
package com.fensaro.awakened.client.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base screen for the mod's screens; draws no blurred background.
 */
public abstract class AwakenedScreen extends Screen {
    protected AwakenedScreen(Component title) {
        super(title);
    }

    @Override
    protected void renderBlurredBackground(float partialTick) {
        // No-op: skip Screen's blur pass.
    }
}
