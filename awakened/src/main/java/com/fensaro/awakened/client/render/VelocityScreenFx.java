package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.VelocityLaneTransitClient;
import com.fensaro.awakened.content.velocity.VelocityPalette;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * Screen-space Velocity effects, drawn through a GUI overlay plus two camera events.
 *
 * <ul>
 *   <li><b>Timeless</b>: a cool cast over the world with a heartbeat pulse riding
 *       it, an aura vignette, an FOV kick on activation, and the
 *       {@link VelocityTimelessShader} driven by the eased intensity.</li>
 *   <li><b>Tunnel</b> (also during a lane transit): a dark vignette frame, a
 *       camera roll and an FOV pull.</li>
 *   <li><b>Boom</b>: a short FOV tap and a one-tick bright flash.</li>
 * </ul>
 */
public final class VelocityScreenFx {
    /** Per-tick eases up fast, down slow — the overlay "holds" the mode a beat. */
    private static final float RISE = 0.15f;
    private static final float FALL = 0.10f;

    // Timeless look. Cool blue-slate tint kept light; the body-coloured vignette
    // carries the palette.
    private static final int TIMELESS_TINT = 0x96A4B8;
    private static final float TIMELESS_TINT_ALPHA = 0.18f;
    private static final float TIMELESS_EDGE_ALPHA = 0.34f;
    private static final float TIMELESS_EDGE_DEPTH = 0.07f;
    // Heartbeat: a sharp lub, a softer delayed dub, then silence until the next period.
    private static final float HEARTBEAT_TICKS = 40f;
    private static final float HEARTBEAT_DUB_AT = 0.18f;
    private static final float HEARTBEAT_DUB = 0.6f;
    private static final float HEARTBEAT_DECAY = 9f;
    // Activation kick: a brief FOV snap when Timeless turns on, rising then settling.
    private static final float TIMELESS_KICK = 0.05f;
    private static final int TIMELESS_KICK_RISE_TICKS = 8;
    private static final int TIMELESS_KICK_SETTLE_TICKS = 20;

    // Tunnel look — dark teal (0x40B2A) made into a frame.
    private static final float TUNNEL_EDGE_ALPHA = 0.65f;
    private static final float TUNNEL_CENTRE_ALPHA = 0.25f;
    private static final float TUNNEL_VIGNETTE_DEPTH = 0.45f;
    private static final int TUNNEL_VIGNETTE = 0x40B2A;

    // Tunnel FOV pull and slow camera roll.
    private static final float FOV_PUSH = 0.15f;
    private static final float ROLL_DEG = 1f;
    private static final float ROLL_PERIOD_TICKS = 20f;

    private static final int H_SLICES = 14;

    // Lane-transit boost (see VelocityLaneTransitClient): an extra FOV push on the
    // transit ramp, a footfall-timed roll, a deeper vignette and a decaying flash.
    private static final float LANE_FOV_EXTRA = 0.13f;
    private static final float LANE_ROLL_DEG = 1.6f;
    private static final float LANE_VIGNETTE_ALPHA = 0.30f;
    private static final float LANE_VIGNETTE_DEPTH = 0.60f;
    private static final int LANE_FLASH_TINT = 0xE8F4FF;
    private static final float LANE_FLASH_ALPHA = 0.85f;
    private static final float LANE_FLASH_DECAY = 0.45f;

    // Shockwave boom: a single outward FOV tap and a brief bright frame flash,
    // decaying within a few ticks so it reads as one punch.
    private static final int BOOM_TICKS = 6;
    private static final float BOOM_FOV_PUSH = 0.08f;
    private static final int BOOM_FLASH_TICKS = 1;
    private static final float BOOM_FLASH_ALPHA = 0.25f;
    private static final int BOOM_FLASH_TINT = 0xFFFFFF;

    private static boolean timelessOn;
    private static boolean tunnelOn;
    private static float timeless;
    private static float tunnel;
    /** Drains down from {@link #BOOM_TICKS}; nonzero until the punch settles. */
    private static int boomTicks;
    /**
     * Ticks elapsed of the activation kick; negative when quiescent. Settles after
     * {@link #TIMELESS_KICK_RISE_TICKS} + {@link #TIMELESS_KICK_SETTLE_TICKS}.
     */
    private static int kickTicks = -1;
    /** Lane-transit flare — follows the transit's flare while active, then decays. */
    private static float laneFlare;

    private VelocityScreenFx() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(VelocityScreenFx::onClientTick);
        gameBus.addListener(VelocityScreenFx::onComputeFov);
        gameBus.addListener(VelocityScreenFx::onCameraAngles);
    }

    /** Sets an effect: 0 = Timeless, 1 = Tunnel, 2 = Boom. */
    public static void set(int kind, boolean on) {
        if (kind == 0) {
            // The kick restarts only on an off-to-on edge. Repeated "on" calls while already
            // active leave a running kick alone.
            if (on && !timelessOn) kickTicks = 0; // just switched on: start the kick
            timelessOn = on;
        } else if (kind == 1) {
            tunnelOn = on;
        } else if (kind == 2) {
            // The on flag is ignored for Boom. Each call refills the countdown to 6, so a second
            // boom restarts the punch. Kinds other than 0–2 do nothing.
            boomTicks = BOOM_TICKS; // a punch, not a sustained state
        }
    }

    public static void reset() {
        timelessOn = false;
        tunnelOn = false;
        timeless = 0f;
        tunnel = 0f;
        boomTicks = 0;
        kickTicks = -1;
        laneFlare = 0f;
        // The shader is cleared too, so no Timeless wash outlives this reset.
        VelocityTimelessShader.clear();
    }

    public static float timeless() {
        return timeless;
    }

    public static float tunnel() {
        return tunnel;
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Leaving the world drops every effect, so none of them carries into the next world.
            reset();
            return;
        }
        // While paused, all eases, flares and countdowns freeze where they are.
        if (mc.isPaused()) return;
        // At 0.15 up and 0.10 down, a full rise takes 7 ticks and a full fall takes 10.
        timeless = ease(timeless, timelessOn);
        // The tunnel frame shows under the rune and under a lane transit.
        tunnel = ease(tunnel, tunnelOn || VelocityLaneTransitClient.active());
        // Follow the transit's flare while it runs, then decay it.
        laneFlare = VelocityLaneTransitClient.active()
                ? VelocityLaneTransitClient.flare(1f) : laneFlare * LANE_FLASH_DECAY;
        // The shader receives the eased value, so it fades in step with the overlay.
        VelocityTimelessShader.update(timeless);
        if (boomTicks > 0) boomTicks--;
        // The kick counter runs from 0 to 28. It goes quiescent (-1) on the tick that would reach
        // 29.
        if (kickTicks >= 0 && ++kickTicks
                > TIMELESS_KICK_RISE_TICKS + TIMELESS_KICK_SETTLE_TICKS) {
            kickTicks = -1;
        }
    }

    /** 1 the instant the boom is set, decaying to 0 within {@link #BOOM_TICKS}. */
    private static float boom() {
        // Set to 6, the punch reads 1. After 3 ticks it reads 0.25, and it reaches 0 after 6
        // ticks.
        float t = boomTicks / (float) BOOM_TICKS;
        return t * t; // squared: a hard pop that eases out — a tap, not a fade
    }

    /** The activation kick: 0 when idle, eases up to 1 over the rise, then settles back to 0. */
    private static float kick() {
        if (kickTicks < 0) return 0f;
        if (kickTicks <= TIMELESS_KICK_RISE_TICKS) {
            return VelocityStreaks.easeOut(kickTicks / (float) TIMELESS_KICK_RISE_TICKS);
        }
        float settle = kickTicks - TIMELESS_KICK_RISE_TICKS;
        // The settle starts at 1 right where the rise ends, so the kick has no jump between the
        // two phases.
        return 1f - AnimEnvelopes.smooth(settle / TIMELESS_KICK_SETTLE_TICKS);
    }

    private static float ease(float current, boolean on) {
        float target = on ? 1f : 0f;
        if (current < target) return Math.min(target, current + RISE);
        if (current > target) return Math.max(target, current - FALL);
        return current;
    }

    private static void onComputeFov(ComputeFovModifierEvent event) {
        // Multiplier-stacked pulls: tunnel, lane transit, boom and the Timeless kick.
        float push = FOV_PUSH * tunnel
                + LANE_FOV_EXTRA * tunnel * VelocityLaneTransitClient.ramp(0f)
                + BOOM_FOV_PUSH * boom()
                + TIMELESS_KICK * kick();
        // With no pull active, the FOV is left untouched instead of being multiplied by 1.
        if (push <= 0f) return;
        Minecraft mc = Minecraft.getInstance();
        // Only the local player's FOV is changed. At full tunnel alone the modifier is multiplied
        // by 1.15.
        if (mc.player != null && event.getPlayer() == mc.player) {
            event.setNewFovModifier(event.getNewFovModifier() * (1f + push));
        }
    }

    private static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Slow sine roll while tunnelling — in lane transit it fades out and a
        // roll on the rider's footfall cadence takes over.
        if (tunnel <= 0f) {
            // The roll is scaled by tunnel below, so nothing is added once the frame has fully
            // eased out.
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        float partial = (float) event.getPartialTick();
        float t = mc.player.tickCount + partial;
        float ramp = VelocityLaneTransitClient.ramp(partial);
        float slow =
                ROLL_DEG * Mth.sin(t * Mth.TWO_PI / ROLL_PERIOD_TICKS) * (1f - ramp);
        float footfalls = LANE_ROLL_DEG * ramp * Mth.sin(VelocityLaneTransitClient.cadence(partial));
        event.setRoll(event.getRoll() + tunnel * (slow + footfalls));
    }

    /** Timeless, Tunnel, lane and boom overlays. */
    public static final class Overlay implements GuiLayer {
        @Override
        public void render(GuiGraphics g, DeltaTracker deltaTracker) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.options.hideGui) return;
            // This skips all drawing while every effect is idle. boomTicks is checked so a lone
            // boom still reaches the flash.
            if (timeless <= 0f && tunnel <= 0f && boomTicks <= 0) return;
            float partial = deltaTracker.getGameTimeDeltaPartialTick(false);
            float time = mc.player.tickCount + partial;
            int w = g.guiWidth();
            int h = g.guiHeight();
            VelocityPalette palette = VelocityPalette.of(mc.player);
            // Timeless first so a simultaneous tunnel frame draws over it.
            if (timeless > 0f) {
                drawTimeless(g, w, h, time, palette);
            }
            if (tunnel > 0f) {
                drawTunnel(g, w, h);
                drawLane(g, w, h, partial);
            }
            // The boom paints last: one bright frame flash.
            if (boomTicks > BOOM_TICKS - BOOM_FLASH_TICKS) {
                g.fill(0, 0, w, h, (alpha(BOOM_FLASH_ALPHA) << 24) | BOOM_FLASH_TINT);
            }
        }

        private static void drawTimeless(GuiGraphics g, int w, int h, float time, VelocityPalette palette) {
            // Heartbeat: lub + softer dub riding every period.
            float beat = heartbeat(time);

            // Cool cast — skipped while the shader is active, so the world isn't
            // double-washed.
            int castAlpha = VelocityTimelessShader.active() ? 0
                    : alpha(timeless * TIMELESS_TINT_ALPHA * (1f + 0.15f * beat));
            if (castAlpha > 0) {
                g.fill(0, 0, w, h, (castAlpha << 24) | TIMELESS_TINT);
            }

            // Body-coloured aura vignette, pulsing with the beat.
            int depth = Math.max(6, Math.round(Math.min(w, h) * TIMELESS_EDGE_DEPTH));
            int edge = (alpha(timeless * TIMELESS_EDGE_ALPHA * (0.55f + 0.45f * beat)) << 24)
                    | palette.body();
            vignette(g, w, h, depth, depth, edge);
        }

        /** 0 resting -> 1 at the lub, a fainter dub, then silence til the next beat. */
        private static float heartbeat(float time) {
            // p is the position within a 40-tick period, from 0 to just below 1.
            float p = Mth.frac(time / HEARTBEAT_TICKS);
            float lub = (float) Math.exp(-p * HEARTBEAT_DECAY);
            float dub = p >= HEARTBEAT_DUB_AT
                    ? HEARTBEAT_DUB * (float) Math.exp(-(p - HEARTBEAT_DUB_AT) * HEARTBEAT_DECAY)
                    : 0f;
            // The lub alone is about 0.2 at p = 0.18. Adding the 0.6 dub gives about 0.8. The
            // clamp caps overlapping peaks at 1.
            return Math.min(1f, lub + dub);
        }

        private static void drawTunnel(GuiGraphics g, int w, int h) {
            // Light teal wash over the frame — the world should stay legible.
            int centreA = alpha(tunnel * TUNNEL_CENTRE_ALPHA);
            if (centreA > 0) {
                g.fill(0, 0, w, h, (centreA << 24) | TUNNEL_VIGNETTE);
            }
            // Heavier vignette than Timeless — the speed-tunnel frame.
            float bandAlpha = 0.5333333f;
            int edge = (alpha(tunnel * bandAlpha) << 24) | TUNNEL_VIGNETTE;
            // Each band covers 45% of half the screen. On a 270-px height that is 61 px top and
            // bottom.
            int depthY = Math.round(h * 0.5f * TUNNEL_VIGNETTE_DEPTH);
            int depthX = Math.round(w * 0.5f * TUNNEL_VIGNETTE_DEPTH);
            vignette(g, w, h, depthX, depthY, edge);
        }

        private static void drawLane(GuiGraphics g, int w, int h, float partial) {
            // Deeper vignette on the transit ramp, plus the decaying flash.
            float ramp = VelocityLaneTransitClient.ramp(partial);
            if (ramp > 0f) {
                // The lane vignette is multiplied by both tunnel and ramp, so it only shows once
                // the tunnel frame has eased in.
                int edge = (alpha(tunnel * LANE_VIGNETTE_ALPHA * ramp) << 24) | TUNNEL_VIGNETTE;
                vignette(g, w, h,
                        Math.round(w * 0.5f * LANE_VIGNETTE_DEPTH),
                        Math.round(h * 0.5f * LANE_VIGNETTE_DEPTH), edge);
            }

            // Taking the max lets the flash keep fading after the transit ends. The stored flare
            // drops by ×0.45 per tick: 1, 0.45, 0.2.
            float flash = Math.max(VelocityLaneTransitClient.flare(partial), laneFlare);
            if (flash > 0f) {
                // A spike, not a wash: the cubed flare stays crisp at the peak
                // and fades out quickly.
                float spike = flash * flash * flash;
                g.fill(0, 0, w, h, (alpha(LANE_FLASH_ALPHA * spike) << 24) | LANE_FLASH_TINT);
            }
        }

        /** Solid edge bands fading inward over {@code depthX/Y} pixels. */
        private static void vignette(GuiGraphics g, int w, int h, int depthX, int depthY, int edge) {
            // The clear end keeps the same colour at zero alpha. Bands fade out in that colour
            // rather than through black.
            int clear = edge & 0x00FFFFFF;
            g.fillGradient(0, 0, w, depthY, edge, clear);
            g.fillGradient(0, h - depthY, w, h, clear, edge);
            // The side bands use the sliced helper. fillGradient only runs top to bottom.
            hGradient(g, 0, 0, depthX, h, edge, clear);
            hGradient(g, w - depthX, 0, w, h, clear, edge);
        }

        /** A horizontal ARGB gradient from -> to, drawn as discrete slices. */
        private static void hGradient(GuiGraphics g, int x0, int y0, int x1, int y1, int from, int to) {
            int width = x1 - x0;
            if (width <= 0) return;
            for (int i = 0; i < H_SLICES; i++) {
                // Integer division spreads any leftover pixels across slices. When a band is under
                // 14 px wide, some slices come out empty and are skipped.
                int sx0 = x0 + width * i / H_SLICES;
                int sx1 = x0 + width * (i + 1) / H_SLICES;
                if (sx1 <= sx0) continue;
                // Each slice takes the alpha from its own midpoint. The first slice is sampled at
                // t ≈ 0.036, so it is just under the from alpha.
                float t = (i + 0.5f) / H_SLICES;
                int a = Math.round((from >>> 24) * (1f - t) + (to >>> 24) * t);
                // Only the from colour's RGB is used. Both ends are expected to share a colour and
                // differ in alpha.
                g.fill(sx0, y0, sx1, y1, (a << 24) | (from & 0x00FFFFFF));
            }
        }

        private static int alpha(float a) {
            // The clamp keeps alpha in 0–255 when the inputs push the product past 1 or below 0.
            return Mth.clamp(Math.round(a * 255f), 0, 255);
        }
    }
}
