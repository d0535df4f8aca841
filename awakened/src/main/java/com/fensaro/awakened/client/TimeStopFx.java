package com.fensaro.awakened.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * The screen effect while a freeze is cast: a warm wash over the view, stronger in bands at its top and bottom edges,
 * fading in and out as the client ticks.
 */
public final class TimeStopFx {

    /**
     * The wash's colour, without alpha.
     */
    private static final int COLOR = 0x00E8D6A0;

    /**
     * How strong the full-view wash reads at full intensity.
     */
    private static final float TINT_PEAK = 0.16f;

    /**
     * How strong the edge bands read at full intensity.
     */
    private static final float VIGNETTE_PEAK = 0.5f;

    /**
     * How fast it settles in, per tick: quicker than it lifts.
     */
    private static final float RISE = 0.15f;
    /**
     * How fast it lifts again, per tick.
     */
    private static final float FALL = 0.1f;

    /**
     * Whether a freeze is being cast this instant.
     */
    private static boolean active;
    /**
     * How far in the effect is, 0..1, walked toward {@link #active} as the client ticks.
     */
    private static float intensity;

    private TimeStopFx() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(TimeStopFx::onClientTick);
    }

    /**
     * Sets whether a freeze is being cast; the effect settles toward it as the client ticks.
     */
    public static void setActive(boolean on) {
        // This only sets the target. The screen follows over the next ticks at RISE or FALL per
        // tick.
        active = on;
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        // While the game is paused the effect holds where it is.
        if (Minecraft.getInstance().isPaused()) return;
        float target = active ? 1.0f : 0.0f;
        if (intensity < target) {
            // The step is clamped so it never overshoots. From 0, RISE reaches full after 7 ticks
            // (0.15 × 7 = 1.05, clamped to 1).
            intensity = Math.min(target, intensity + RISE);
        } else if (intensity > target) {
            // FALL takes 10 ticks from full to clear, so the effect lifts more slowly than it
            // settles.
            intensity = Math.max(target, intensity - FALL);
        }
    }

    /**
     * The effect as a HUD layer.
     */
    public static final class Overlay implements GuiLayer {

        @Override
        public void render(GuiGraphics g, DeltaTracker deltaTracker) {
            Minecraft mc = Minecraft.getInstance();
            // Nothing is drawn with no player, with the GUI hidden, or once the effect has fully
            // faded.
            if (mc.player == null || mc.options.hideGui || intensity <= 0f) return;
            int w = g.guiWidth();
            int h = g.guiHeight();

            // A faint wash over the whole view first.
            int tintA = alpha(intensity * TINT_PEAK);
            // At full intensity the wash alpha is round(0.16 × 255) = 41. A strength that rounds
            // to 0 skips the fill.
            if (tintA > 0) g.fill(0, 0, w, h, (tintA << 24) | COLOR);

            // Then the same colour in gradient bands, strongest at the top and bottom edges and clear toward the middle.
            int edge = (alpha(intensity * VIGNETTE_PEAK) << 24) | COLOR;
            // COLOR carries alpha 0, so each band fades to transparent in the same hue rather than
            // to black. At full intensity the edge alpha is 128.
            int clear = COLOR;
            // Each band is a quarter of the height, but never less than 24 pixels. A height of 240
            // gives 60.
            int band = Math.max(24, h / 4);
            g.fillGradient(0, 0, w, band, edge, clear);
            // The colours are swapped from the top band so this band is strongest at the bottom
            // edge.
            g.fillGradient(0, h - band, w, h, clear, edge);
        }

        /**
         * The 0..255 alpha byte for an 0..1 strength, clamped so it never wraps around.
         */
        private static int alpha(float a) {
            // 0.5 gives round(127.5) = 128. Clamping keeps a strength above 1 from overflowing
            // into the colour bits when shifted.
            return Mth.clamp(Math.round(a * 255), 0, 255);
        }
    }
}
