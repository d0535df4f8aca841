package com.fensaro.awakened.client.graviton.dense;

import com.fensaro.awakened.content.graviton.DenseVisual;
import com.fensaro.awakened.core.AwId;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The Dense HUD: the stored amount as a number with a thin bar just above
 * center, and in first person a dark vignette frame that deepens as the
 * charge fills.
 *
 * <p>Low stamina flashes the bar and a warning line in the warm color.
 */
@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class DenseHud {
    private static final int BAR_W = 44;
    private static final int TEXT_Y = -30;
    private static final int PALE = 0xFFFFE2C4;
    private static final int WARM = 0xFFFF8A3D;
    private static final int DIM = 0xFFB9A89A;
    /** Bands drawn by {@link #vignette}. */
    private static final int VIGNETTE_STEPS = 10;

    private DenseHud() {
    }

    /** Registers the HUD layer above the crosshair. */
    @SubscribeEvent
    public static void onRegister(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, AwId.of("graviton_dense_hud"), new Layer());
    }

    /** Draws the readout and the first-person vignette. */
    private static final class Layer implements GuiLayer {
        /** Draws only while the ability is active and the GUI is shown. */
        @Override
        public void render(GuiGraphics g, DeltaTracker deltaTracker) {
            var mc = Minecraft.getInstance();
            if (mc.player == null || mc.options.hideGui) return;
            DenseVisual vis = DenseVisual.of(mc.player);
            if (!vis.active()) return;
            float charge = vis.chargeFraction();
            if (mc.options.getCameraType().isFirstPerson()) vignette(g, charge);

            var font = mc.font;
            int cx = g.guiWidth() / 2;
            int y = g.guiHeight() / 2 + TEXT_Y;
            // The flash toggles every 3 ticks.
            boolean flash = vis.low() && (mc.player.tickCount / 3) % 2 == 0;
            var text = Component.translatableWithFallback("awakened.graviton.dense.hud.stored",
                    "Stored %s", vis.stored());
            // The amount is drawn dim while nothing is stored.
            g.drawCenteredString(font, text, cx, y, vis.stored() > 0 ? PALE : DIM);

            // The bar is full from 34.666668 stored upward. For example, 17.33 fills half.
            float fill = Mth.clamp(vis.stored() / 34.666668f, 0f, 1f);
            int bx = cx - BAR_W / 2, by = y + font.lineHeight + 1;
            // A translucent black frame one pixel wider than the bar on every side.
            g.fill(bx - 1, by - 1, bx + BAR_W + 1, by + 2, 0x90000000);
            // The bar turns warm while flashing and whenever it is full.
            var barColor = flash ? WARM : fill >= 1f ? WARM : PALE;
            g.fill(bx, by, bx + Math.round(BAR_W * fill), by + 1, barColor);
            if (vis.low()) {
                g.drawCenteredString(font, Component.translatableWithFallback(
                        "awakened.graviton.dense.hud.low", "Stamina low"), cx, by + 4,
                        flash ? WARM : DIM);
            }
        }
    }

    /**
     * Dark bands starting at the screen edge, depth growing with the charge
     * (10px empty to 44px full). Alpha falls off quadratically from the
     * outside in.
     */
    private static void vignette(GuiGraphics g, float charge) {
        int w = g.guiWidth(), h = g.guiHeight();
        // For example, charge 0.5 gives a depth of 27px.
        int depth = Math.round(10 + 34 * charge);
        float peak = 0.10f + 0.12f * charge;
        var rgb = 0x1E1512;
        for (int i = 0; i < VIGNETTE_STEPS; i++) {
            float u = i / (float) VIGNETTE_STEPS;
            // At full charge the outer band has alpha 56, and band 5 has about 14.
            int a = Math.round(255f * peak * (1f - u) * (1f - u));
            var color = (Mth.clamp(a, 0, 255) << 24) | rgb;
            int inset = Math.round(depth * u);
            // Bands are at least 1px thick, as they are at the 10px empty depth.
            int band = Math.max(1, Math.round(depth / (float) VIGNETTE_STEPS));
            // The four edges overlap at the corners, so the corners darken twice.
            g.fill(0, inset, w, inset + band, color);
            g.fill(0, h - inset - band, w, h - inset, color);
            g.fill(inset, 0, inset + band, h, color);
            g.fill(w - inset - band, 0, w - inset, h, color);
        }
    }
}
