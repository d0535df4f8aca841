package com.fensaro.awakened.client.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shared base for the in-game power menus.
 */
public abstract class AwakenedScreen extends Screen {

    /**
     * Subclasses pass their translated title straight through to Screen.
     */
    protected AwakenedScreen(Component title) {
        super(title);
    }
}
