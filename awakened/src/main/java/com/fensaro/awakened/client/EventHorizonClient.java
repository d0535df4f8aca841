package com.fensaro.awakened.client;

import com.fensaro.awakened.client.render.EventHorizonRenderer;
import com.fensaro.awakened.content.graviton.EventHorizonEntity;
import com.fensaro.awakened.content.graviton.EventHorizonVisuals;
import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side feedback for the Graviton's holes:
 * <ul>
 *   <li><b>Stretch:</b> non-player living entities inside a hole's pull radius are rendered
 *       stretched along the axis toward the nearest hole and squashed across it;</li>
 *   <li><b>Fog:</b> the fog colour is tinted toward a deep teal as the camera nears a hole;</li>
 *   <li><b>Screen:</b> a dark wash and vignette fade in as you close in.</li>
 * </ul>
 * Fog and screen share {@link #darken}.
 */
public final class EventHorizonClient {
    /**
     * The seven tunables below are read through getF() on every use, never copied into fields, so
     * a changed value shows up on the next frame.
     */
    private static final Lab.Value DIM_RANGE = Lab.CLIENT.def("graviton.dim.range", 40.0, 0.0, 128.0, 1.0);
    private static final Lab.Value DIM_MAX = Lab.CLIENT.def("graviton.dim.max", 0.70, 0.0, 1.0, 0.05);
    private static final Lab.Value FOG_TEAL = Lab.CLIENT.def("graviton.dim.teal", 0.45, 0.0, 1.0, 0.05);
    private static final Lab.Value STRETCH = Lab.CLIENT.def("graviton.stretch.max", 2.4, 1.0, 6.0, 0.1);
    private static final Lab.Value STRETCH_FULL = Lab.CLIENT.def("graviton.stretch.full", 2.0, 1.0, 6.0, 0.1);
    private static final Lab.Value WASH = Lab.CLIENT.def("graviton.dim.wash", 0.08, 0.0, 1.0, 0.02);
    private static final Lab.Value VIGNETTE = Lab.CLIENT.def("graviton.dim.vignette", 0.55, 0.0, 1.0, 0.02);

    /** Deep void teal the fog and wash pull toward near a hole. */
    private static final float TEAL_R = 0.02f;
    private static final float TEAL_G = 0.10f;
    private static final float TEAL_B = 0.13f;
    /**
     * Plain RGB with an empty top byte; every use ORs an alpha into bits 24–31.
     */
    private static final int WASH_RGB = 0x03090C;

    /**
     * Shared and returned as is: callers get the same list, which is cleared and refilled on the
     * next new frame.
     */
    private static final List<EventHorizonEntity> HOLES = new ArrayList<>();
    // Render-resolved per-frame state, each invalidated by (level, gameTime, partialTick) so every
    // consumer in a frame shares one resolution instead of rebuilding its own.
    private static Object holesLevel;
    /**
     * MIN_VALUE and NaN make the first call always miss the cache, since NaN never equals any
     * partial tick.
     */
    private static long holesTime = Long.MIN_VALUE;
    private static float holesPt = Float.NaN;
    private static float darkenCached;
    private static Object darkenLevel;
    private static long darkenTime = Long.MIN_VALUE;
    private static float darkenPt = Float.NaN;
    /**
     * Only one slot, so each entity's Post must arrive before the next entity's Pre.
     */
    private static Matrix4f pending; // inverse of the stretch applied in the Pre handler, undone in the Post handler

    private EventHorizonClient() {
    }

    public static void register(IEventBus gameBus) {
        // LOWEST on Pre and HIGHEST on Post keep the stretch innermost. It goes on after other Pre
        // listeners and comes off before other Post listeners run.
        gameBus.addListener(EventPriority.LOWEST, EventHorizonClient::onRenderLivingPre);
        gameBus.addListener(EventPriority.HIGHEST, EventHorizonClient::onRenderLivingPost);
        gameBus.addListener(EventHorizonClient::onFogColor);
    }

    /** Hole entities on the client, re-resolved once per rendered frame. */
    public static List<EventHorizonEntity> holes(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // Dropping holesLevel too means a later level can never match stale entries.
        if (mc.level == null) {
            HOLES.clear();
            holesLevel = null;
            return HOLES;
        }
        long now = mc.level.getGameTime();
        // Same level, game tick and partial tick count as the same frame, so fog, overlay and
        // every entity share one scan.
        if (holesLevel == mc.level && holesTime == now && holesPt == partialTick) {
            return HOLES;
        }
        holesLevel = mc.level;
        holesTime = now;
        holesPt = partialTick;
        HOLES.clear();
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof EventHorizonEntity hole) {
                HOLES.add(hole);
            }
        }
        return HOLES;
    }

    /**
     * The dim strength from the strongest hole near the camera, {@code 0..DIM_MAX}.
     * Based on camera distance and each hole's open/flash phase.
     */
    public static float darken(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return 0f;
        }
        long now = mc.level.getGameTime();
        if (darkenLevel == mc.level && darkenTime == now && darkenPt == partialTick) {
            return darkenCached;
        }
        darkenLevel = mc.level;
        darkenTime = now;
        darkenPt = partialTick;
        darkenCached = computeDarken(mc, partialTick);
        return darkenCached;
    }

    private static float computeDarken(Minecraft mc, float partialTick) {
        List<EventHorizonEntity> holes = holes(partialTick);
        if (holes.isEmpty()) {
            return 0f;
        }
        float range = DIM_RANGE.getF();
        float max = DIM_MAX.getF();
        if (range <= 0f || max <= 0f) {
            return 0f;
        }
        Vec3 eye = mc.gameRenderer.getMainCamera().position();
        float best = 0f;
        for (EventHorizonEntity hole : holes) {
            EventHorizonVisuals.Phase p = hole.phase(partialTick);
            // A flash cancels the hole quadratically. With open 1 and flash 0.5, env is 0.75; a
            // full flash gives 0.
            float env = p.open() * (1f - p.flash() * p.flash());
            if (env <= 0f) {
                continue;
            }
            double d = eye.distanceTo(hole.getPosition(partialTick));
            // Full strength within 30% of the range, smoothstep fade out to the range's edge.
            float near = (float) Mth.clamp(1.0 - (d - range * 0.3) / (range * 0.7), 0.0, 1.0);
            best = Math.max(best, env * near * near * (3f - 2f * near));
        }
        return best * max;
    }

    private static void onFogColor(ViewportEvent.ComputeFogColor event) {
        float d = darken((float) event.getPartialTick());
        // Below this the tint is too small to see, so the fog is left untouched.
        if (d <= 0.001f) {
            return;
        }
        // With the defaults, t is at most 0.70 × 0.45 = 0.315, so the fog never fully turns teal.
        float t = d * FOG_TEAL.getF();
        // Pull each fog channel toward the deep teal.
        event.setRed(Mth.lerp(t, event.getRed(), TEAL_R));
        event.setGreen(Mth.lerp(t, event.getGreen(), TEAL_G));
        event.setBlue(Mth.lerp(t, event.getBlue(), TEAL_B));
    }

    /**
     * The gravity-well overlay: a faint wash over the whole screen plus dark bands fading in from the
     * top, bottom and sides.
     */
    public static final class Overlay implements GuiLayer {
        @Override
        public void render(GuiGraphics g, DeltaTracker deltaTracker) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.options.hideGui) {
                return;
            }
            float d = darken(deltaTracker.getGameTimeDeltaPartialTick(false))
                    / Math.max(0.01f, DIM_MAX.getF());
            if (d <= 0.005f) {
                return;
            }
            int w = g.guiWidth();
            int h = g.guiHeight();
            int washA = Mth.clamp(Math.round(d * WASH.getF() * 255f), 0, 255);
            if (washA > 0) {
                g.fill(0, 0, w, h, (washA << 24) | WASH_RGB);
            }
            int edgeA = Mth.clamp(Math.round(d * VIGNETTE.getF() * 255f), 0, 255);
            if (edgeA <= 0) {
                return;
            }
            int edge = (edgeA << 24) | WASH_RGB;
            int clear = WASH_RGB; // same hue → the gradient fades alpha only
            // At least 24 px. On a 480 px tall screen each band is 216 px, and the two together
            // span 90% of the height.
            int bandV = Math.max(24, h * 9 / 20);
            g.fillGradient(0, 0, w, bandV, edge, clear);
            g.fillGradient(0, h - bandV, w, h, clear, edge);

            // Side bands, drawn as stepped strips with a quadratic alpha falloff.
            int bandH = Math.max(24, w * 3 / 10);
            // Strip i has alpha edgeA·(1−i/24)², which only decreases, so the first zero means
            // every later strip is zero too. At edgeA 140 the loop stops at strip 23.
            int steps = 24;
            for (int i = 0; i < steps; i++) {
                float q = 1f - (float) i / steps;
                int alpha = Math.round(edgeA * q * q);
                if (alpha <= 0) {
                    break;
                }
                // Integer bounds from the same formula let neighbouring strips meet with no gap or
                // overlap.
                int x0 = bandH * i / steps;
                int x1 = bandH * (i + 1) / steps;
                int color = (alpha << 24) | WASH_RGB;
                g.fill(x0, 0, x1, h, color);
                g.fill(w - x1, 0, w - x0, h, color);
            }
        }
    }

    /**
     * The stretch for one entity body inside the pull of its nearest open hole, as a model-space
     * transform: stretch k along the axis toward the hole, squash 1/√k across it — volume preserved.
     * Ramps in from the pull radius to the full-stretch radius, or returns null when no stretch applies.
     */
    private static Matrix4f stretchFor(Vec3 feet, float h, float partialTick) {
        List<EventHorizonEntity> holes = holes(partialTick);
        if (holes.isEmpty()) {
            return null;
        }
        // Distance and pivot use the body's centre, not the feet.
        Vec3 body = feet.add(0, h * 0.5, 0);
        EventHorizonEntity nearest = null;
        double nearestDist = Double.MAX_VALUE;
        float nearestPresence = 0f;
        for (EventHorizonEntity hole : holes) {
            EventHorizonVisuals.Phase p = hole.phase(partialTick);
            // Presence fades with collapse, whereas darken fades with flash.
            float presence = p.open() * (1f - p.collapse());
            if (presence <= 0.01f) {
                continue;
            }
            double d = body.distanceTo(hole.getPosition(partialTick));
            // Only holes whose pull radius strictly contains the body count; the closest of those
            // wins.
            if (d < hole.pullRadius() && d < nearestDist) {
                nearest = hole;
                nearestDist = d;
                nearestPresence = presence;
            }
        }
        if (nearest == null) {
            return null;
        }
        // Fraction 0→1 of the travel from the pull's edge to the full-stretch radius.
        float full = STRETCH_FULL.getF() * EventHorizonRenderer.coreRadius();
        // For example, with pull radius 10 and full 2, d = 6 gives f = 4/8 = 0.5, so k = 1 +
        // 1.4·0.25 = 1.35 at full presence. The 0.5 floor keeps the divisor positive when full ≥
        // pullRadius.
        float f = (float) Mth.clamp((nearest.pullRadius() - nearestDist) / Math.max(0.5, nearest.pullRadius() - full), 0, 1);
        float k = 1f + (STRETCH.getF() - 1f) * f * f * nearestPresence; // stretch along the axis
        if (k <= 1.001f) {
            return null;
        }
        Vec3 dir = nearest.getPosition(partialTick).subtract(body);
        // The body centre sits on the hole, so there is no direction to normalise.
        if (dir.lengthSqr() < 1.0e-6) {
            return null;
        }
        Vector3f axis = new Vector3f((float) dir.x, (float) dir.y, (float) dir.z).normalize();
        // The model's +Y axis is turned onto the axis toward the hole, so the scale's Y term
        // stretches along it.
        Quaternionf toAxis = new Quaternionf().rotationTo(0, 1, 0, axis.x, axis.y, axis.z);
        float across = (float) (1.0 / Math.sqrt(k));
        // The pivot is the body centre. Across² · k = 1, so at k = 2.4 the cross-section scales by
        // about 0.645.
        return new Matrix4f()
                .translate(0, h * 0.5f, 0)
                .rotate(toAxis)
                .scale(across, k, across)
                .rotate(toAxis.conjugate(new Quaternionf()))
                .translate(0, -h * 0.5f, 0);
    }

    private static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?, ?> event) {
        // Cleared first, so an early return never leaves another entity's inverse for this
        // entity's Post.
        pending = null;
        if (holes(event.getPartialTick()).isEmpty()) {
            return;
        }
        LivingEntityRenderState state = event.getRenderState();
        if (state.entityType == EntityType.PLAYER) {
            return; // players are left unstretched
        }
        Vec3 feet = new Vec3(state.x, state.y, state.z);
        float h = state.boundingBoxHeight;
        Matrix4f m = stretchFor(feet, h, event.getPartialTick());
        if (m == null) {
            return;
        }
        PoseStack ps = event.getPoseStack();
        ps.mulPose(m);
        // JOML's invert() overwrites m in place. It is safe only because mulPose has already
        // applied it.
        pending = m.invert(); // undone in the Post handler
    }

    private static void onRenderLivingPost(RenderLivingEvent.Post<?, ?, ?> event) {
        if (pending != null) {
            // Multiplying by the inverse returns the pose to what it was before Pre.
            event.getPoseStack().mulPose(pending);
            pending = null;
        }
    }
}
