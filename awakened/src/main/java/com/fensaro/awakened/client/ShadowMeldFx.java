package com.fensaro.awakened.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * Client-side screen effect while the local player is hidden by a shadow meld.
 */
public final class ShadowMeldFx {
    private ShadowMeldFx() {
    }

    /** A HUD layer that darkens the screen while the player is hidden. */
    public static final class Overlay implements GuiLayer {
        @Override
        public void render(GuiGraphics g, DeltaTracker deltaTracker) {
            Minecraft mc = Minecraft.getInstance();
            // Hidden state is looked up by entity id.
            if (mc.player == null || !MeldHidden.isHidden(mc.player.getId())) {
                return;
            }
            int w = g.guiWidth();
            int h = g.guiHeight();
            // A faint tint over the whole screen.
            g.fill(0, 0, w, h, 0x3312081E);
            // Dark bands fading in from the top and bottom edges.
            int dark = 0xC0050010;
            int clear = 0x00050010;
            // At least 48px, otherwise a third of the screen. For example, a height of 240 gives
            // 80px bands.
            int band = Math.max(48, h / 3);
            g.fillGradient(0, 0, w, band, dark, clear);
            // The colours are reversed from the top band, so both bands are darkest at the screen
            // edge.
            g.fillGradient(0, h - band, w, h, clear, dark);
        }

    }

}
