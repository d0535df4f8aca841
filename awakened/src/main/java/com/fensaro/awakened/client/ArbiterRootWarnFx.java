package com.fensaro.awakened.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * Screen-edge warning for a pending Arbiter burst. While the player is inside the burst zone, violet
 * bands are drawn along all four screen edges and pulse; the pulse period shortens as the burst nears
 * (never below {@link #MIN_PULSE_TICKS}). When the player leaves, or the stated burst moment passes
 * without a fresh update, the bands fade out over {@link #FADE_TICKS}.
 */
public final class ArbiterRootWarnFx {
    private static final int RGB = 0xB026FF;
    private static final float PEAK_ALPHA = 0.35f;
    /** Ticks the bands take to fade out completely. */
    private static final float FADE_TICKS = 6.0f;
    /** Shortest pulse period, in ticks. */
    private static final float MIN_PULSE_TICKS = 4.0f;
    /** Depth of the top/bottom bands as a fraction of the screen height. */
    private static final float BAND_V = 0.16f;
    /** Depth of the side bands as a fraction of the screen width. */
    private static final float BAND_H = 0.10f;
    private static final int SIDE_STEPS = 6;

    private static boolean inside;
    private static int ticksToBurst;
    /** Game time the burst countdown was last stated. */
    private static double statedAt = Double.NEGATIVE_INFINITY;
    /** Game time the fade-out is anchored at; NEGATIVE_INFINITY = not fading. */
    private static double fadeFrom = Double.NEGATIVE_INFINITY;
    private static float phase;
    private static double lastFrame = Double.NaN;

    private ArbiterRootWarnFx() {}

    public static void register(IEventBus gameBus) {
        // Drop any stale warning when leaving the server.
        gameBus.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> clear());
    }

    /**
     * Update the warning. Inside: show the bands with the burst {@code ticks} away. Outside: start the
     * fade-out from the strength currently shown, so it does not jump.
     */
    public static void set(boolean nowInside, int ticks) {
        double now = gameTime();
        if (nowInside) {
            inside = true;
            // A negative countdown is treated as 0, so the burst counts as already due.
            ticksToBurst = Math.max(0, ticks);
            statedAt = now;
            fadeFrom = Double.NEGATIVE_INFINITY; // a fresh warning cancels any fade-out in flight
        } else if (inside) {
            float showing = strength(now);
            inside = false;
            // The fade start is backdated so the fade begins at the strength currently shown. For
            // example, showing 0.5 gives fadeFrom = now − 3, and 1 − 3/6 = 0.5.
            fadeFrom = now - (1.0 - showing) * FADE_TICKS;
        }
    }

    /** Drop all state. */
    public static void clear() {
        inside = false;
        statedAt = Double.NEGATIVE_INFINITY;
        fadeFrom = Double.NEGATIVE_INFINITY;
        phase = 0.0f;
        lastFrame = Double.NaN;
    }

    private static double gameTime() {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, game time reads as 0.
        return mc.level == null ? 0.0 : mc.level.getGameTime();
    }

    /** Ticks left until the burst as last stated; negative once that moment has passed. */
    private static float remaining(double now) {
        return (float) (ticksToBurst - (now - statedAt));
    }

    /** Effective 0..1 strength: 1 while inside before the burst moment, then a linear fade over FADE_TICKS. */
    private static float strength(double now) {
        if (inside) {
            float left = remaining(now);
            if (left > 0) {
                return 1.0f;
            }
            // Inside but past the burst moment without a fresh update: fade out rather than hang.
            return Math.max(0.0f, 1.0f + left / FADE_TICKS);
        }
        if (fadeFrom == Double.NEGATIVE_INFINITY) {
            return 0.0f; // not inside and not fading = off
        }
        return Math.max(0.0f, 1.0f - (float) (now - fadeFrom) / FADE_TICKS);
    }

    /** The GUI layer drawing the bands; hidden with the HUD (F1). */
    public static final class Overlay implements GuiLayer {
        @Override
        public void render(GuiGraphics g, DeltaTracker deltaTracker) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.level == null || mc.options.hideGui) {
                return;
            }
            // Game-time clock so the pulse follows the game, not wall time.
            double now = mc.level.getGameTime() + deltaTracker.getGameTimeDeltaPartialTick(false);
            float strength = strength(now);
            if (strength <= 0.0f) {
                // lastFrame keeps advancing while the bands are hidden, so the phase does not leap
                // when they return.
                lastFrame = now;
                return;
            }
            // The period is half the remaining ticks. For example, 40 ticks left gives a 20-tick
            // pulse, and from 8 ticks left down it holds at 4.
            float period = Math.max(MIN_PULSE_TICKS, remaining(now) * 0.5f);
            // There is no step on the first frame after clear(). A backward time jump also gives 0
            // rather than running the pulse in reverse.
            double step = Double.isNaN(lastFrame) ? 0 : Math.max(0, now - lastFrame);
            lastFrame = now;
            // Advancing the phase incrementally keeps it continuous while the period shrinks.
            // Wrapping at 2π keeps the float precise.
            phase = (float) ((phase + step * (Math.PI * 2) / period) % (Math.PI * 2));
            // The pulse factor swings between 0.2 and 1.0.
            float pulse = 0.6f + 0.4f * Mth.sin(phase);
            // At full strength and pulse, peak alpha is round(0.35 × 255) = 89.
            int peak = Math.round(PEAK_ALPHA * strength * pulse * 255.0f);
            if (peak <= 0) {
                return;
            }
            draw(g, Mth.clamp(peak, 0, 255));
        }

        private static void draw(GuiGraphics g, int peakAlpha) {
            int w = g.guiWidth();
            int h = g.guiHeight();
            // Packs ARGB: the alpha goes in the top byte, and RGB has no alpha bits of its own.
            int edge = (peakAlpha << 24) | RGB;
            int clear = RGB; // same colour at alpha 0
            int bandV = Math.max(1, Math.round(h * BAND_V));
            int bandH = Math.max(1, Math.round(w * BAND_H));
            // Top and bottom: full-width gradients, opaque at the screen edge, clear toward the middle.
            g.fillGradient(0, 0, w, bandV, edge, clear);
            g.fillGradient(0, h - bandV, w, h, clear, edge);
            // The sides: stepped rects whose alpha falls off toward the middle.
            for (int i = 0; i < SIDE_STEPS; i++) {
                // The six steps fall off by integer division. With peak 89 they are 89, 74, 59,
                // 44, 29 and 14.
                int a = peakAlpha * (SIDE_STEPS - i) / SIDE_STEPS;
                if (a <= 0) {
                    continue;
                }
                int col = (a << 24) | RGB;
                // Integer division splits bandH into adjacent strips with no gaps or overlaps.
                int x0 = (bandH * i) / SIDE_STEPS;
                int x1 = (bandH * (i + 1)) / SIDE_STEPS;
                // The sides span only between the top and bottom bands, so the corners are not
                // painted twice.
                g.fill(x0, bandV, x1, h - bandV, col);
                g.fill(w - x1, bandV, w - x0, h - bandV, col);
            }
        }
    }
}
