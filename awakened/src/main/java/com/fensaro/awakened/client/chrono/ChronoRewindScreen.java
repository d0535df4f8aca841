/*
 * Tints the whole screen after a rewind. rewound records a start tick, a single static shared by
 * every method, and age is measured from it. negativeFrame reports the first NEGATIVE ticks to
 * callers. After those ticks, develop eases the overlay amount from 1 to 0, and Overlay draws the
 * wash and the edge bands each GUI frame using that amount. clear sets start back to -1, which
 * turns everything off.
 */
package com.fensaro.awakened.client.chrono;

import com.fensaro.awakened.core.Lab;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** Screen tint after a rewind: a sepia wash with darkened top and bottom bands, fading out. */
public final class ChronoRewindScreen {
    static final Lab.Value NEGATIVE = Lab.CLIENT.def("chrono.rewind.screen_negative", 1.0, 0.0, 10.0, 1.0);
    static final Lab.Value DEVELOP = Lab.CLIENT.def("chrono.rewind.screen_develop", 8.0, 1.0, 40.0, 1.0);
    static final Lab.Value WASH = Lab.CLIENT.def("chrono.rewind.screen_wash", 0.5, 0.0, 1.0, 0.01);

    private static final int SEPIA = 0xB8925A;
    private static final int EDGE = 0x3A2A14;

    /**
     * Tick at which the screen starts, or -1 when inactive. After the fade ends it keeps its
     * value, and develop simply returns 0.
     */
    private static int start = -1;

    private ChronoRewindScreen() {}

    static void rewound(int delay) {
        // A negative delay counts as zero, so start is never placed before the current tick.
        start = ChronoFxClient.now() + Math.max(0, delay);
    }

    static void clear() {
        start = -1;
    }

    private static float age(float partialTick) {
        // While start is still ahead, age is negative, so both negativeFrame and develop stay off
        // until it arrives.
        return start < 0 ? -1F : ChronoFxClient.now() - start + partialTick;
    }

    private static float negativeTicks() {
        // When ChronoView.noNegative() is true the negative phase has no length, so develop begins
        // right at start.
        return ChronoView.noNegative() ? 0F : NEGATIVE.getF();
    }

    /** True during the negative frames right after {@code start}. */
    static boolean negativeFrame(float partialTick) {
        float age = age(partialTick);
        return age >= 0F && age < negativeTicks();
    }

    /** 1 once the negative frames are over, easing to 0 across the develop time. */
    private static float develop(float partialTick) {
        float age = age(partialTick);
        float from = negativeTicks();
        if (age < from) {
            return 0F;
        }
        // With the default develop of 8, four ticks after the negative frames t is 0.5 and the
        // amount is 0.25.
        float t = (age - from) / Math.max(1F, DEVELOP.getF());
        if (t >= 1F) {
            return 0F;
        }
        return (1F - t) * (1F - t);
    }

    public static final class Overlay implements GuiLayer {
        @Override
        public void render(final GuiGraphics g, final DeltaTracker deltaTracker) {
            final Minecraft mc = Minecraft.getInstance();
            if (start < 0 || mc.player == null || mc.options.hideGui) {
                return;
            }
            final float amount = develop(ChronoFxClient.partialTick());
            if (amount <= 0F) {
                return;
            }
            final int w = g.guiWidth();
            final int h = g.guiHeight();
            g.fill(0, 0, w, h, argb(amount * WASH.getF(), SEPIA));
            final int edge = argb(amount * 0.6F, EDGE);
            final int clear = argb(0F, EDGE);
            // Each band is a quarter of the height but never under 24: h = 240 gives 60, and h =
            // 80 gives 24.
            final int band = Math.max(24, h / 4);
            // Both gradients use the same EDGE colour with only alpha changing. They are dark at
            // the screen edge and transparent toward the middle.
            g.fillGradient(0, 0, w, band, edge, clear);
            g.fillGradient(0, h - band, w, h, clear, edge);
        }

        private static int argb(float a, int rgb) {
            // The alpha is rounded, clamped to 0..255 and ORed into the top byte. rgb is expected
            // to carry no alpha bits of its own.
            return Mth.clamp(Math.round(a * 255F), 0, 255) << 24 | rgb;
        }
    }
}
