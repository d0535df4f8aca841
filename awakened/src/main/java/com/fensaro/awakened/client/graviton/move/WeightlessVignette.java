package com.fensaro.awakened.client.graviton.move;

import com.fensaro.awakened.content.graviton.WeightlessField;
import com.fensaro.awakened.core.Lab;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * A faint warm frame around the screen while the local player is weightless, plus a repeating
 * action-bar line. The struggling tier makes the frame pulse.
 */
@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class WeightlessVignette {

    /** Fraction of the smaller screen side the frame covers from each edge. */
    private static final float DEPTH = 0.12f;

    /** Bands in the gradient. */
    private static final int STRIPS = 12;

    /** Alpha at the outermost band. */
    private static final float ALPHA = 0.30f;

    /** Ticks between repeats of the action-bar line while weightless. */
    private static final int LINE_REPEAT = 40;

    /** Whether the frame still draws while the GUI is hidden. */
    private static final Lab.Value SHOW_WITH_HIDDEN_GUI = Lab.CLIENT.def(
            "graviton.move.vignette_hidden_gui", 0, 0, 1, 1);

    /**
     * Last value of zeroG for the local player: 0 grounded, 2 the struggling tier.
     */
    private static int state = 0;
    private static int ticks;
    private static int lineCooldown;

    /** Fade-in/out amount, so the frame never appears at full cover at once. */
    private static float shown;
    private static float shownPrev;

    private WeightlessVignette() {}

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        LocalPlayer player = Minecraft.getInstance().player;
        // No player counts as not weightless, so the frame fades out.
        state = player == null ? 0 : WeightlessField.zeroG(player);

        shownPrev = shown;
        boolean on = state != 0;
        // Fades in over four ticks, out over five.
        shown = Mth.clamp(shown + (on ? 0.25f : -0.20f), 0, 1);

        if (!on) {
            ticks = 0;
            lineCooldown = 0; // re-arm: the line shows at once next time
            return;
        }
        ticks++;

        // A cooldown of 0 steps to -1, so the line shows on the first weightless tick and then
        // every 40 ticks.
        if (--lineCooldown <= 0) {
            player.displayClientMessage(Component.translatable("awakened.graviton.weightless_caught"), true);
            lineCooldown = LINE_REPEAT;
        }
    }

    @SubscribeEvent
    static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Values of 0.5 and above keep the frame drawing with the GUI hidden.
        if (mc.options.hideGui && SHOW_WITH_HIDDEN_GUI.get() < 0.5) {
            return;
        }
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float presence = Mth.lerp(pt, shownPrev, shown);
        if (presence <= 0.01f) {
            return;
        }

        // The struggling tier pulses.
        float pulse = 1f;
        if (state == 2) {
            // Swings between 0.7 and 2.5. Strong pulses are capped by the 0.6 alpha clamp in draw,
            // e.g. 0.30 * 2.5 = 0.75 becomes 0.6.
            pulse = 1.6f + 0.9f * Mth.sin((ticks + pt) * 1.2f);
        }

        draw(event.getGuiGraphics(), presence * pulse);
    }

    private static void draw(GuiGraphics graphics, float strength) {
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        // For a 480x270 GUI, 270 * 0.12 = 32.4 rounds to 32 pixels. Never thinner than 4.
        int depth = Math.max(4, Math.round(Math.min(w, h) * DEPTH));

        // Concentric frames, brightest at the rim.
        for (int i = 0; i < STRIPS; i++) {
            // Band edges come from integer division; for depth 32, band 0 is 0..2 and band 1 is
            // 2..5. Thin frames get empty bands, which are skipped.
            int from = depth * i / STRIPS;
            int to = depth * (i + 1) / STRIPS;
            if (to <= from) {
                continue;
            }
            // Squared falloff: band 0 gets full alpha, band 6 a quarter.
            float fall = 1f - i / (float) STRIPS;
            int color = argb(Mth.clamp(ALPHA * strength * fall * fall, 0f, 0.6f), 0xFFE2C4);

            graphics.fill(0, from, w, to, color);               // top
            graphics.fill(0, h - to, w, h - from, color);       // bottom
            graphics.fill(from, to, to, h - to, color);         // left
            graphics.fill(w - to, to, w - from, h - to, color); // right
        }
    }

    private static int argb(float alpha, int rgb) {
        // Alpha goes into the top byte, e.g. 0.30 * 255 = 76.5 rounds to 77. The RGB keeps only
        // its low 24 bits.
        return Mth.clamp(Math.round(alpha * 255f), 0, 255) << 24 | (rgb & 0xFFFFFF);
    }
}
