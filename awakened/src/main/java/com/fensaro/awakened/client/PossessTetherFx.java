package com.fensaro.awakened.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * Tether-distance warning while possessing: red pulsing bands at the top and
 * bottom of the screen plus a faint red wash, growing as the piloted mob's
 * horizontal distance from the player nears the render-distance edge.
 */
public final class PossessTetherFx {

    /** Width of the warning zone inside the edge, in blocks. */
    private static final double FRAY_MARGIN = 32.0D;

    private PossessTetherFx() {
    }

    /** GUI layer drawing the warning. */
    public static final class Overlay implements GuiLayer {

        private static final int ALARM_RGB = 0xC0141A;

        @Override
        public void render(GuiGraphics g, DeltaTracker deltaTracker) {
            Minecraft mc = Minecraft.getInstance();
            Mob mob = PossessCamera.piloted();
            if (mc.player == null || mc.level == null || mob == null || mc.options.hideGui) return;

            // edge = render distance in blocks minus 8 (at least 16); the warning starts FRAY_MARGIN inside it
            double warnStart = Math.max(16.0D, mc.options.getEffectiveRenderDistance() * 16.0D - 8.0D) - FRAY_MARGIN;
            double dx = mob.getX() - mc.player.getX();
            double dz = mob.getZ() - mc.player.getZ();
            // Horizontal distance only; height difference is ignored.
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist <= warnStart) return;
            // 0 where the warning starts, 1 at the edge and beyond.
            float frac = (float) Math.max(0.0D, Math.min(1.0D, (dist - warnStart) / FRAY_MARGIN));

            // the pulse speeds up as the mob nears the edge
            double t = mc.level.getGameTime();
            // Pulse runs 0.4..1.0. Its rate rises from 0.35 to 0.95 radians per tick as frac goes
            // 0 to 1.
            float pulse = 0.7F + 0.3F * (float) Math.sin(t * (0.35D + 0.6D * frac));
            // Peak alpha is 180.
            int alpha = Math.max(0, Math.min(255, (int) (frac * pulse * 180.0F)));
            int band = (alpha << 24) | ALARM_RGB;
            // Same colour at zero alpha, so the gradient fades only opacity.
            int clear = (0 << 24) | ALARM_RGB;
            int w = g.guiWidth();
            int h = g.guiHeight();
            // Bands are a third of the screen height, at least 56 px.
            int bandH = Math.max(56, h / 3);
            g.fillGradient(0, 0, w, bandH, band, clear);
            g.fillGradient(0, h - bandH, w, h, clear, band);
            // full-screen wash, growing quadratically with the warning fraction
            int washA = Math.max(0, Math.min(255, (int) (frac * frac * 46.0F)));
            g.fill(0, 0, w, h, (washA << 24) | ALARM_RGB);
        }

    }
}
