/*
 * Draws a pulsing blue-and-black screen effect that eases toward full strength while a countdown
 * of ticks runs, then fades back to nothing. Other code starts the countdown with setRemaining and
 * ends it with clear. The tick listener added by register counts the countdown down, advances a
 * shared animation counter and steps intensity toward its target. The Overlay layer reads these
 * static fields every frame and draws a tint, edge vignettes and drifting wisps. It draws nothing
 * while intensity is zero, the GUI is hidden or there is no player.
 */
package com.fensaro.awakened.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

public final class ReaperHauntFx {
    private ReaperHauntFx() {}

    private static final int SOUL_BLUE  = 0x5FC8E0;
    private static final int VOID_BLACK = 0x080A10;

    private static final float VIGNETTE_PEAK  = 0.72f;
    private static final float TINT_PEAK      = 0.10f;

    /**
     * Each unpaused tick adds or removes this much intensity. From zero the effect reaches full in
     * 10 ticks, and from full it fades out in about 17 ticks (1 / 0.06 ≈ 16.7).
     */
    private static final float RISE = 0.10f;
    private static final float FALL = 0.06f;

    private static final int    WISPS       = 5;
    private static final int    WISP_PERIOD = 70;

    /**
     * remainingTicks is the countdown and intensity stays in [0, 1]. animTick only grows while the
     * game is unpaused, and it drives the pulse and every wisp phase.
     */
    private static int   remainingTicks;
    private static float intensity;
    private static int   animTick;

    /**
     * The seeds are 0, 14, 28, 42 and 56 ticks, which spreads the five wisps evenly across one
     * 70-tick cycle.
     */
    private static final float[] WISP_SEED = new float[WISPS];
    static {
        for (int i = 0; i < WISPS; i++) WISP_SEED[i] = i * 14f;
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(ReaperHauntFx::onClientTick);
    }

    /**
     * A negative count is stored as zero, which starts the fade-out.
     */
    public static void setRemaining(int ticks) {
        remainingTicks = Math.max(0, ticks);
    }

    /**
     * Only the countdown is zeroed, so intensity fades out over the following ticks instead of
     * vanishing at once.
     */
    public static void clear() {
        remainingTicks = 0;
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        // Returning here while paused freezes the countdown, the animation and the fade together.
        if (Minecraft.getInstance().isPaused()) return;
        animTick++;
        if (remainingTicks > 0) remainingTicks--;

        // Intensity steps toward the target and stops at it. For example, 0.95 rising becomes
        // min(1, 1.05) = 1.
        float target = remainingTicks > 0 ? 1f : 0f;
        if (intensity < target) intensity = Math.min(target, intensity + RISE);
        else if (intensity > target) intensity = Math.max(target, intensity - FALL);
    }

    /**
     * Turns a fraction into an alpha byte. The clamp keeps out-of-range input from spilling into
     * the colour bits when the result is shifted left by 24.
     */
    private static int alpha(float a) {
        return Mth.clamp(Math.round(a * 255f), 0, 255);
    }

    public static final class Overlay implements GuiLayer {
        @Override
        public void render(GuiGraphics g, DeltaTracker deltaTracker) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.options.hideGui || intensity <= 0f) return;

            int w = g.guiWidth();
            int h = g.guiHeight();
            // The pulse swings between 0.64 and 1.0 with a period of about 35 ticks (2π / 0.18).
            float pulse = 0.82f + 0.18f * (float) Math.sin(animTick * 0.18);
            float i = intensity * pulse;

            // The full-screen tint tops out near 0.10 × 255 ≈ 26 alpha.
            int tintA = alpha(i * TINT_PEAK);
            if (tintA > 0) g.fill(0, 0, w, h, (tintA << 24) | SOUL_BLUE);

            // Bands are at least 40 px. For example, h = 240 gives top and bottom bands of 80 px,
            // and w = 427 gives side bands of 106 px.
            int band = Math.max(40, h / 3);
            int sideBand = Math.max(40, w / 4);
            int darkEdge = (alpha(i * VIGNETTE_PEAK) << 24) | VOID_BLACK;
            int blueLip  = (alpha(i * VIGNETTE_PEAK * 0.45f) << 24) | SOUL_BLUE;
            // Zero alpha lets every gradient fade out to fully transparent.
            int clearVoid = (0 << 24) | VOID_BLACK;

            // The dark top and bottom bands are drawn first. The half-height blue lips are drawn
            // over them, then the left and right columns.
            g.fillGradient(0, 0, w, band, darkEdge, clearVoid);
            g.fillGradient(0, h - band, w, h, clearVoid, darkEdge);
            g.fillGradient(0, 0, w, band / 2, blueLip, clearVoid);
            g.fillGradient(0, h - band / 2, w, h, clearVoid, blueLip);
            fillSideGradient(g, 0, 0, sideBand, h, darkEdge, clearVoid);
            fillSideGradient(g, w - sideBand, 0, w, h, clearVoid, darkEdge);

            drawWisps(g, w, h, i);
        }

        private void drawWisps(GuiGraphics g, int w, int h, float i) {
            int cx = w / 2, cy = h / 2;
            for (int n = 0; n < WISPS; n++) {
                // phase is the 0–1 position within the 70-tick cycle. cycle counts completed
                // cycles, and it changes ang by 2.39996 rad once per cycle, so each new pass
                // starts at a fresh angle.
                float phase = ((animTick + WISP_SEED[n]) % WISP_PERIOD) / (float) WISP_PERIOD;
                long cycle = ((long) animTick + (long) WISP_SEED[n]) / WISP_PERIOD;
                double ang = cycle * 2.39996 + n * 1.3;
                // With reach = 1 − phase², a wisp starts at maxR and moves toward the centre,
                // speeding up as it goes. At phase 0.5 it sits at 0.75 × maxR.
                float reach = 1.0f - phase * phase;
                double maxR = Math.min(w, h) * 0.42;
                double r = maxR * reach;
                // Adds a sideways sway of up to 12 px, offset about a quarter turn (1.57 rad) from
                // the wisp's direction.
                double drift = Math.sin((animTick + WISP_SEED[n]) * 0.07) * 12.0;
                int x = cx + (int) (Math.cos(ang) * r + Math.cos(ang + 1.57) * drift);
                int y = cy + (int) (Math.sin(ang) * r + Math.sin(ang + 1.57) * drift);

                // Visibility fades in over the first 15% of the cycle and out over the last 15%.
                // For example, phase 0.9 gives 0.1 / 0.15 ≈ 0.67.
                float vis = Mth.clamp(phase < 0.15f ? phase / 0.15f : phase > 0.85f ? (1f - phase) / 0.15f : 1f, 0f, 1f);
                float a = i * vis * 0.5f;
                if (a <= 0.01f) continue;
                // The wisp grows from 10 to 36 as it nears the centre.
                int size = (int) (10f + (1f - reach) * 26f);
                blob(g, x, y, size, a);
            }
        }

        /**
         * Interpolates each 8-bit channel separately, alpha first at shift 24 and then the colour
         * bytes. t runs from 0 at x1 to 1 at x2 − 1. Flooring span at 1 avoids division by zero
         * for a one-pixel strip, and columns with zero alpha are skipped.
         */
        private static void fillSideGradient(GuiGraphics g, int x1, int y1, int x2, int y2, int from, int to) {
            // Left-to-right gradient drawn as one-pixel columns.
            int span = Math.max(1, x2 - x1 - 1);
            for (int x = x1; x < x2; x++) {
                float t = (x - x1) / (float) span;
                int c = 0;
                for (int s = 24; s >= 0; s -= 8) {
                    c |= Math.round(Mth.lerp(t, (from >>> s) & 0xFF, (to >>> s) & 0xFF)) << s;
                }
                if ((c >>> 24) == 0) continue;
                g.fill(x, y1, x + 1, y2, c);
            }
        }

        /**
         * Draws three nested squares: ring 3 at full size with alpha 0.18a, down to ring 1 at a
         * third of the size with 0.54a. They overlap, so the centre builds up the most colour.
         */
        private void blob(GuiGraphics g, int x, int y, int size, float a) {
            for (int ring = 3; ring >= 1; ring--) {
                int s = size * ring / 3;
                int ra = alpha(a * (0.18f * (4 - ring)));
                if (ra <= 0) continue;
                g.fill(x - s, y - s, x + s, y + s, (ra << 24) | SOUL_BLUE);
            }
        }
    }
}
