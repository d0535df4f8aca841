/*
 * Drives Velocity's full-screen effects from a few static flags. set and reset change the timeless
 * and tunnel flags or start a boom. The client tick eases the 0..1 intensities, counts down the
 * boom and kick timers and follows the lane flash. Three readers use that state: the FOV event
 * scales the local player's FOV, the camera-angle event adds roll in the tunnel, and the Overlay
 * layer paints tints, vignettes and flashes. Lane transit data from VelocityLaneTransitClient
 * feeds the tunnel intensity, FOV, roll and flash.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.VelocityLaneTransitClient;
import com.fensaro.awakened.content.velocity.VelocityPalette;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Screen-space effects for Velocity.
 *
 * <ol>
 *   <li><b>Timeless:</b> a cool tint (or the timeless shader), a heartbeat edge vignette and an
 *       entry FOV kick.
 *   <li><b>Tunnel:</b> FOV push, camera roll, a dark vignette and the lane transit effects.
 * </ol>
 *
 * <p>Intensities ease toward their targets instead of switching.
 */
public final class VelocityScreenFx {

    private VelocityScreenFx() {}

    /**
     * Hooks the three game-bus events; the Overlay layer is not added here.
     */
    public static void register(IEventBus gameBus) {
        gameBus.addListener(VelocityScreenFx::onClientTick);
        gameBus.addListener(VelocityScreenFx::onComputeFov);
        gameBus.addListener(VelocityScreenFx::onCameraAngles);
    }

    // ================================================================ STATE
    // Each intensity eases toward its flag on its own clock.

    private static final float RISE = 0.15f;  // ~7 ticks
    /**
     * Falling from 1 takes ten steps of 0.10.
     */
    private static final float FALL = 0.10f;  // 10 ticks

    private static boolean timelessOn;
    private static boolean tunnelOn;
    private static float timeless;      // eased 0..1
    private static float tunnel;
    private static int boomTicks;       // ticks left of the boom
    private static int kickTicks = -1;  // ticks since timeless turned on, -1 when idle

    /** Kind 0 sets timeless, 1 sets tunnel, 2 triggers a boom. */
    public static void set(int kind, boolean on) {
        // Other kinds are ignored. For kind 2 the on flag is not read, and every call restarts the
        // boom at full strength.
        if (kind == 0) {
            // Restart the entry kick when timeless turns on.
            if (on && !timelessOn) kickTicks = 0;
            timelessOn = on;
        } else if (kind == 1) {
            tunnelOn = on;
        } else if (kind == 2) {
            boomTicks = BOOM_TICKS;
        }
    }

    /** Clears all effect state. */
    public static void reset() {
        // Also clears VelocityTimelessShader; onClientTick calls this every tick while there is no
        // level.
        timelessOn = false;
        tunnelOn = false;
        timeless = 0f;
        tunnel = 0f;
        boomTicks = 0;
        kickTicks = -1;
        laneFlash = 0f;
        VelocityTimelessShader.clear();
    }

    /**
     * These expose the eased 0..1 intensities, not the raw flags.
     */
    public static float timeless() { return timeless; }
    public static float tunnel() { return tunnel; }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            reset();
            return;
        }
        // While paused nothing eases or counts down, so every effect holds its current strength.
        if (mc.isPaused()) {
            return;
        }

        timeless = ease(timeless, timelessOn);
        // Lane transit holds the tunnel intensity up even when the tunnel flag is off.
        tunnel = ease(tunnel, tunnelOn || VelocityLaneTransitClient.active());
        // Follow the lane flare while in transit, otherwise decay.
        laneFlash = VelocityLaneTransitClient.active()
                ? VelocityLaneTransitClient.flare(1f)
                : laneFlash * LANE_FLASH_DECAY;
        // The shader is fed the eased value, not the raw flag.
        VelocityTimelessShader.update(timeless);

        if (boomTicks > 0) boomTicks--;
        // The kick counter advances once per tick and goes back to -1 once it passes 28 (8 rise +
        // 20 settle), so kick() sees 0 through 28.
        if (kickTicks >= 0 && ++kickTicks > KICK_RISE_TICKS + KICK_SETTLE_TICKS) {
            kickTicks = -1;
        }
    }

    /** Boom: a short FOV push and a one-tick white flash. */
    private static final int BOOM_TICKS = 6;
    private static final float BOOM_FOV_PUSH = 0.08f;
    private static final int BOOM_FLASH_TICKS = 1;
    private static final float BOOM_FLASH_ALPHA = 0.25f;
    private static final int BOOM_FLASH_TINT = 0xffffff;

    /** 1 when triggered, falling quadratically to zero. */
    private static float boom() {
        // boomTicks counts from 6 down to 0, so boom() is 1 at 6, 0.25 at 3, about 0.028 at 1 and
        // 0 when done.
        float t = boomTicks / (float) BOOM_TICKS;
        return t * t;
    }

    /** Timeless entry kick: an FOV push that rises, then settles. */
    private static final float TIMELESS_KICK = 0.05f;
    private static final int KICK_RISE_TICKS = 8;
    private static final int KICK_SETTLE_TICKS = 20;

    /** Eases up to 1 over the rise ticks, then smoothly back to zero. */
    private static float kick() {
        // Example: at kickTicks 4 the rise input is 4/8 = 0.5. At 18 the settle input is (18 - 8)
        // / 20 = 0.5, giving 1 - smooth(0.5).
        if (kickTicks < 0) return 0f;
        if (kickTicks <= KICK_RISE_TICKS) {
            return VelocityStreaks.easeOut(kickTicks / (float) KICK_RISE_TICKS);
        }
        return 1f - AnimEnvelopes.smooth(
                (kickTicks - KICK_RISE_TICKS) / (float) KICK_SETTLE_TICKS);
    }

    /**
     * Moves value one step toward 0 or 1 without overshooting, and returns it unchanged once at
     * the target.
     */
    private static float ease(float value, boolean on) {
        float target = on ? 1f : 0f;
        if (value < target) return Math.min(target, value + RISE);
        if (value > target) return Math.max(target, value - FALL);
        return value;
    }

    // ================================================================ CAMERA

    private static final float FOV_PUSH = 0.15f;
    private static final float ROLL_DEG = 1f;
    private static final float ROLL_PERIOD_TICKS = 20f;

    private static void onComputeFov(ComputeFovModifierEvent event) {
        // Every source adds to one push. Tunnel 1 with no lane ramp, boom or kick gives 0.15, so
        // the FOV modifier is multiplied by 1.15. The lane term needs both tunnel and ramp.
        float push = FOV_PUSH * tunnel
                + LANE_FOV_EXTRA * tunnel * VelocityLaneTransitClient.ramp(0f)
                + BOOM_FOV_PUSH * boom()
                + TIMELESS_KICK * kick();
        // Nothing changes when no source pushes, and only the local player's FOV is touched.
        if (push <= 0f) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || event.getPlayer() != mc.player) return;
        event.setNewFovModifier(event.getNewFovModifier() * (1f + push));
    }

    private static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (tunnel <= 0f) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        float partial = (float) event.getPartialTick();
        float t = mc.player.tickCount + partial;
        // Idle drift fades out as the lane ramp brings in the footfall roll.
        float ramp = VelocityLaneTransitClient.ramp(partial);
        // drift is a 1-degree sine with a 20-tick period that fades as ramp nears 1. steps is a
        // 1.6-degree sway on the lane cadence that fades in by the same ramp.
        float drift = ROLL_DEG * Mth.sin(t * Mth.TWO_PI / ROLL_PERIOD_TICKS) * (1f - ramp);
        float steps = LANE_ROLL_DEG * ramp * Mth.sin(VelocityLaneTransitClient.cadence(partial));
        // The sum is scaled by tunnel and added to whatever roll the event already carries.
        event.setRoll(event.getRoll() + tunnel * (drift + steps));
    }

    // ================================================================ OVERLAY - timeless

    private static final int TIMELESS_TINT = 0x96a4b8;
    private static final float TIMELESS_TINT_ALPHA = 0.18f;
    private static final float TIMELESS_EDGE_ALPHA = 0.34f;
    private static final float TIMELESS_EDGE_DEPTH = 0.07f;

    /** Heartbeat: two quick beats and a silence on a 40-tick loop, decaying hard. */
    private static final float HEARTBEAT_TICKS = 40f;
    private static final float HEARTBEAT_DUB_AT = 0.18f;
    private static final float HEARTBEAT_DUB = 0.6f;
    private static final float HEARTBEAT_DECAY = 9f;

    // ============================================================ OVERLAY - tunnel

    private static final float TUNNEL_EDGE_ALPHA = 0.65f;
    private static final float TUNNEL_CENTRE_ALPHA = 0.25f;
    private static final float TUNNEL_VIGNETTE_DEPTH = 0.45f;

    /** Bands per horizontal gradient; fillGradient only runs vertically. */
    private static final int H_SLICES = 14;
    private static final int TUNNEL_VIGNETTE = 0x40b2a;

    // ================================================================ OVERLAY - lane

    private static final float LANE_FOV_EXTRA = 0.13f;
    private static final float LANE_ROLL_DEG = 1.6f;
    private static final float LANE_VIGNETTE_ALPHA = 0.3f;
    private static final float LANE_VIGNETTE_DEPTH = 0.6f;

    private static final int LANE_FLASH_TINT = 0xe8f4ff;
    private static final float LANE_FLASH_ALPHA = 0.85f;
    private static final float LANE_FLASH_DECAY = 0.45f;

    /** Lane flash, decaying per tick once the transit ends. */
    private static float laneFlash;

    public static final class Overlay implements LayeredDraw.Layer {
        @Override
        public void render(GuiGraphics g, DeltaTracker deltaTracker) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.options.hideGui) return;
            // Returns before any drawing when all three effects are idle.
            if (timeless <= 0f && tunnel <= 0f && boomTicks <= 0) return;

            float partial = deltaTracker.getGameTimeDeltaPartialTick(false);
            float t = mc.player.tickCount + partial;
            int w = g.guiWidth();
            int h = g.guiHeight();
            VelocityPalette pal = VelocityPalette.of(mc.player);

            if (timeless > 0f) drawTimeless(g, w, h, t, pal);
            // The lane layer draws only in this branch, so its vignette and flash need tunnel
            // above 0.
            if (tunnel > 0f) {
                drawTunnel(g, w, h);
                drawLane(g, w, h, partial);
            }
            // True only while boomTicks is 6, that is from the set(2) call until the next unpaused
            // client tick.
            if (boomTicks > BOOM_TICKS - BOOM_FLASH_TICKS) {
                // White flash on the first tick of a boom.
                g.fill(0, 0, w, h, alpha(BOOM_FLASH_ALPHA) << 24 | BOOM_FLASH_TINT);
            }
        }

        // ============================================================ TIMELESS

        private static void drawTimeless(GuiGraphics g, int w, int h, float t, VelocityPalette pal) {
            float beat = heartbeat(t);
            // The flat tint is skipped while the timeless shader is active.
            int tintA = VelocityTimelessShader.active()
                    ? 0
                    : alpha(TIMELESS_TINT_ALPHA * timeless * (1f + 0.15f * beat));
            // On a beat the tint alpha rises by up to 15%: timeless 1 at beat 1 gives round(0.207
            // * 255) = 53.
            if (tintA > 0) {
                g.fill(0, 0, w, h, tintA << 24 | TIMELESS_TINT);
            }
            // Edge vignette in the palette's body colour, pulsing with the heartbeat.
            int depth = Math.max(6, Math.round(Math.min(w, h) * TIMELESS_EDGE_DEPTH));
            // depth is 7% of the shorter side but at least 6, so a 240-high GUI gets 17. At
            // timeless 1 the edge alpha swings from 48 at beat 0 to 87 at beat 1.
            int edge = alpha(TIMELESS_EDGE_ALPHA * timeless * (0.55f + 0.45f * beat)) << 24 | pal.body();
            vignette(g, w, h, depth, depth, edge);
        }

        /** Two fast beats and a long hold on a 40-tick loop. */
        private static float heartbeat(float t) {
            // p is the position within the 40-tick loop. lub is 1 at p = 0 and decays as e^(-9p).
            // dub starts at 0.6 when p reaches 0.18 and decays the same way, so just after 0.18
            // the sum is about 0.198 + 0.6 = 0.80.
            float p = Mth.frac(t / HEARTBEAT_TICKS);
            float lub = (float) Math.exp(-p * HEARTBEAT_DECAY);
            float dub = p >= HEARTBEAT_DUB_AT
                    ? HEARTBEAT_DUB * (float) Math.exp(-(p - HEARTBEAT_DUB_AT) * HEARTBEAT_DECAY)
                    : 0f;
            return Math.min(1f, lub + dub);
        }

        // ============================================================ TUNNEL

        private static void drawTunnel(GuiGraphics g, int w, int h) {
            int centreA = alpha(TUNNEL_CENTRE_ALPHA * tunnel);
            if (centreA > 0) {
                g.fill(0, 0, w, h, centreA << 24 | TUNNEL_VIGNETTE);
            }
            // Band alpha over the centre wash, so the edge composites to TUNNEL_EDGE_ALPHA.
            float bandAlpha = (TUNNEL_EDGE_ALPHA - TUNNEL_CENTRE_ALPHA) / (1f - TUNNEL_CENTRE_ALPHA);
            // bandAlpha is (0.65 - 0.25) / 0.75 = 0.533. Drawn over the 0.25 wash it gives 1 -
            // 0.75 * 0.467 = 0.65 at the border when tunnel is 1.
            int edge = alpha(tunnel * bandAlpha) << 24 | TUNNEL_VIGNETTE;
            // Each tunnel band reaches 22.5% of the screen's height or width in from its edge.
            int depthY = Math.round(h * 0.5f * TUNNEL_VIGNETTE_DEPTH);
            int depthX = Math.round(w * 0.5f * TUNNEL_VIGNETTE_DEPTH);
            vignette(g, w, h, depthX, depthY, edge);
        }

        /** Lane transit: a deeper vignette and a bright flash. */
        private static void drawLane(GuiGraphics g, int w, int h, float partial) {
            float ramp = VelocityLaneTransitClient.ramp(partial);
            if (ramp > 0f) {
                // Dark vignette scaled by the lane ramp.
                int edge = alpha(LANE_VIGNETTE_ALPHA * tunnel * ramp) << 24 | TUNNEL_VIGNETTE;
                vignette(g, w, h, Math.round(w * 0.5f * LANE_VIGNETTE_DEPTH),
                        Math.round(h * 0.5f * LANE_VIGNETTE_DEPTH), edge);
            }
            // The larger of the live flare and the decaying laneFlash is used, so the flash fades
            // over a few ticks after transit ends rather than stopping at once.
            float flash = Math.max(VelocityLaneTransitClient.flare(partial), laneFlash);
            if (flash > 0f) {
                // Cubed so the flash falls off quickly.
                float s = flash * flash * flash;
                // Example: flash 0.5 gives s = 0.125 and alpha round(0.85 * 0.125 * 255) = 27.
                g.fill(0, 0, w, h, alpha(LANE_FLASH_ALPHA * s) << 24 | LANE_FLASH_TINT);
            }
        }

        // ============================================================ SHARED

        /** Gradient from the edge colour at the screen border to clear inward. */
        private static void vignette(
                GuiGraphics g, int w, int h, int depthX, int depthY, int edge) {
            // Same colour with alpha 0, so each gradient fades the edge colour out instead of
            // blending toward another colour.
            int clear = edge & 0xffffff;
            // Top and bottom use the vertical fillGradient and the sides use banded hGradient, so
            // the corners get both layers.
            g.fillGradient(0, 0, w, depthY, edge, clear);
            g.fillGradient(0, h - depthY, w, h, clear, edge);
            hGradient(g, 0, 0, depthX, h, edge, clear);
            hGradient(g, w - depthX, 0, w, h, clear, edge);
        }

        /** {@code fillGradient} is vertical-only, so horizontal gradients are drawn as bands. */
        private static void hGradient(
                GuiGraphics g, int x0, int y0, int x1, int y1, int from, int to) {
            int width = x1 - x0;
            if (width <= 0) return;
            for (int i = 0; i < H_SLICES; i++) {
                // Integer division spreads leftover pixels over the bands: with width 100 the
                // first band spans 0 to 7 and the last 92 to 100. When width is under 14 some
                // bands are empty and skipped.
                int sx0 = x0 + width * i / H_SLICES;
                int sx1 = x0 + width * (i + 1) / H_SLICES;
                if (sx1 <= sx0) continue;
                float t = (i + 0.5f) / (float) H_SLICES;
                // Each band takes the alpha at its midpoint between the two colours' alphas. Only
                // from's RGB is used, which in vignette equals to's.
                int a = Math.round((from >>> 24) * (1f - t) + (to >>> 24) * t);
                g.fill(sx0, y0, sx1, y1, a << 24 | (from & 0xffffff));
            }
        }

        private static int alpha(float a) {
            // Clamped so that out-of-range inputs still fit the single alpha byte once shifted
            // left by 24.
            return Mth.clamp(Math.round(a * 255f), 0, 255);
        }
    }
}
