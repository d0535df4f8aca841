package com.fensaro.awakened.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * A short full-screen pulse: a faint tint of the given colour over the whole view, coloured vignettes
 * at the top and bottom edges, a white flash at the start, and a camera shake that decays with the
 * pulse. Can also be triggered as shake only.
 *
 * <p>Exposed as a small public API — {@link #trigger(int, int)} and
 * {@link #trigger(int, int, boolean)}.
 */
public final class AwakenScreenFx {
    /** Peak alpha of the white flash. */
    private static final float FLASH_PEAK = 0.60f;
    /** Leading share of the pulse during which the white flash shows. */
    private static final float FLASH_WINDOW = 0.45f;
    /** Peak alpha of the edge vignette. */
    private static final float VIGNETTE_PEAK = 0.55f;
    /** Peak alpha of the whole-screen tint. */
    private static final float TINT_PEAK = 0.14f;
    /** Peak shake amplitude in degrees, scaled by the pulse's remaining life. */
    private static final float SHAKE_DEGREES = 2.4f;

    /** Length of the current pulse in ticks. Client thread only. */
    private static int totalTicks;
    /** Ticks left in the current pulse (0 = quiet). */
    private static int ticksLeft;
    /**
     * RGB only. The alpha bits are masked off in trigger() so an alpha byte can be ORed in.
     */
    private static int color;
    /** When set, the pulse only shakes the camera; nothing is painted. */
    private static boolean shakeOnly;

    private AwakenScreenFx() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(AwakenScreenFx::onClientTick);
        gameBus.addListener(AwakenScreenFx::onCameraAngles);
    }

    /**
     * (Re)start a pulse in {@code rgb} lasting {@code duration} ticks. A new trigger replaces whatever
     * is playing.
     */
    public static void trigger(int rgb, int duration) {
        trigger(rgb, duration, false);
    }

    /**
     * (Re)start a pulse in {@code rgb} lasting {@code duration} ticks; with {@code onlyShake} set only
     * the camera shakes and no layer is painted.
     */
    public static void trigger(int rgb, int duration, boolean onlyShake) {
        color = rgb & 0x00FFFFFF;
        // At least one tick, so a zero duration still shows.
        totalTicks = Math.max(1, duration);
        ticksLeft = totalTicks;
        shakeOnly = onlyShake;
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        // The countdown holds while paused, so the pulse and shake freeze with the game.
        if (ticksLeft > 0 && !Minecraft.getInstance().isPaused()) {
            ticksLeft--;
        }
    }

    /** 0..1 remaining life of the current pulse (frame-interpolated), 0 when quiet. */
    private static float fraction(float partialTick) {
        if (ticksLeft <= 0) {
            return 0.0f;
        }
        // For example, with 20 total ticks, 10 left and a partial tick of 0.5, the result is
        // 9.5/20 = 0.475.
        return Mth.clamp((ticksLeft - partialTick) / totalTicks, 0.0f, 1.0f);
    }

    private static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        float frac = fraction((float) event.getPartialTick());
        if (frac <= 0.0f) {
            return;
        }
        // Decaying shake: an offset computed from the pulse's elapsed ticks is added to the camera
        // angles each frame, so it never accumulates. Magnitude falls with the square of remaining life.
        float mag = frac * frac * SHAKE_DEGREES;
        // Elapsed ticks equal total × (1 − frac), interpolated within the tick.
        float time = totalTicks - frac * totalTicks;
        // Each axis uses its own frequency and offset so roll, pitch and yaw do not move in
        // lockstep. Pitch and yaw are damped to 0.6 and 0.5 of the magnitude.
        event.setRoll(event.getRoll() + Mth.sin(time * 3.1f) * mag);
        event.setPitch(event.getPitch() + Mth.sin(time * 4.3f + 1.0f) * mag * 0.6f);
        event.setYaw(event.getYaw() + Mth.sin(time * 2.7f + 2.0f) * mag * 0.5f);
    }

    /**
     * The overlay: tint, edge vignettes and flash, all fading with the pulse.
     */
    public static final class Overlay implements GuiLayer {
        @Override
        public void render(GuiGraphics g, DeltaTracker deltaTracker) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || ticksLeft <= 0 || shakeOnly) {
                return;
            }
            float frac = fraction(deltaTracker.getGameTimeDeltaPartialTick(false));
            if (frac <= 0.0f) {
                return;
            }
            int w = g.guiWidth();
            int h = g.guiHeight();

            // Faint whole-screen tint first.
            int tintA = alpha(frac * TINT_PEAK);
            if (tintA > 0) {
                g.fill(0, 0, w, h, (tintA << 24) | color);
            }

            // Edge vignettes: top/bottom bands fading toward clear in the middle. The band is at least
            // 24 pixels so short GUIs still show it.
            float vig = frac * VIGNETTE_PEAK;
            int edge = (alpha(vig) << 24) | color;
            int clear = color; // same rgb at alpha 0 → a true fade
            // The band is a quarter of the screen height.
            int band = Math.max(24, h / 4);
            g.fillGradient(0, 0, w, band, edge, clear);
            g.fillGradient(0, h - band, w, h, clear, edge);

            // The flash — white over the whole screen during the first FLASH_WINDOW of the pulse,
            // fading to nothing as that window closes.
            float flashFrac = (frac - (1.0f - FLASH_WINDOW)) / FLASH_WINDOW;
            if (flashFrac > 0.0f) {
                int flashA = alpha(flashFrac * FLASH_PEAK);
                if (flashA > 0) {
                    // The flash is drawn last so it covers the tint and vignettes.
                    g.fill(0, 0, w, h, (flashA << 24) | 0x00FFFFFF);
                }
            }
        }

        private static int alpha(float a) {
            return Mth.clamp(Math.round(a * 255.0f), 0, 255);
        }
    }
}
