/*
 * A GUI layer that draws the intro letterbox. It reads VoidIntro.current with the frame's partial
 * tick, sizes two black bars by the smaller of an ease in from the start and an ease out toward
 * the end, and draws a centred translated title whose alpha and slight growth follow a like
 * envelope that starts at tick 12. Nothing is drawn while the GUI is hidden or no intro runs.
 */
package com.fensaro.awakened.client.limitless.domain;

import com.fensaro.awakened.client.HudText;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** The letterbox: black bars and the void's title while the intro plays. */
public final class VoidLetterbox implements GuiLayer {
    /** The bars slide in and back out over this long. */
    private static final float SLIDE = 8;
    /** Height of each bar, as a fraction of the screen. */
    private static final float BAR = 0.12f;
    /** The title fades over this long at either end. */
    private static final float TITLE_FADE = 8;
    /** Scale of the title against the normal font. */
    private static final float TITLE_SCALE = 2.5f;

    @Override
    public void render(GuiGraphics g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) return;
        VoidIntro.State state = VoidIntro.current(deltaTracker.getGameTimeDeltaPartialTick(false));
        if (state == null) return;
        float t = state.t();
        float end = state.length();

        // The bars slide in at the start and out again at the end.
        float bars = Math.min(ease(t / SLIDE), ease((end - t) / SLIDE));
        int w = g.guiWidth(), h = g.guiHeight();
        // At full size each bar is 12% of the height: h = 240 gives round(28.8) = 29 pixels.
        int bar = Math.round(h * BAR * bars);
        if (bar > 0) {
            g.fill(0, 0, w, bar, 0xFF000000);
            g.fill(0, h - bar, w, h, 0xFF000000);
        }

        // The title fades in from tick 12 and out with the bars.
        float title = Math.min(ease((t - 12) / TITLE_FADE), ease((end - t) / TITLE_FADE));
        int alpha = Math.round(255 * title);
        // An almost invisible title, below alpha 8, is not drawn at all.
        if (alpha < 8) return;
        Font font = mc.font;
        String text = Component.translatable("awakened.limitless.void_title").getString();
        // The title grows from 2.4 to 2.5 times as it fades in.
        float scale = TITLE_SCALE * (0.96f + 0.04f * title);
        HudText.scaled(
                g,
                font,
                text,
                w / 2f,
                h / 2f - 9 * scale / 2f,
                scale,
                -font.width(text) / 2,
                0,
                alpha << 24 | 0xeaf2ff,
                true);
    }

    /** Clamped smoothstep. */
    private static float ease(float x) {
        // Inputs outside 0..1, such as the negative value before tick 12, clamp to 0 or 1.
        float u = Mth.clamp(x, 0, 1);
        return u * u * (3 - 2 * u);
    }
}
