package com.fensaro.awakened.client.graviton.dense;

import com.fensaro.awakened.client.render.FxLayer;
import com.fensaro.awakened.client.render.FxLayers;
import com.fensaro.awakened.content.graviton.DenseAbility;
import com.fensaro.awakened.content.graviton.DenseVisual;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * World visuals of a Dense hold, drawn in two {@link FxLayers} passes:
 *
 * <ul>
 * <li>{@link FxLayer#PAINT}: a dark stain on the ground that grows with the
 * charge</li>
 * <li>{@link FxLayer#LIGHT}: a warm up-light from 70% charge, rings
 * converging along the traced ground toward the player, and, outside first
 * person, bands converging at chest height plus a pulse on each hit.
 * Over a low-stamina wearer the rings throb warm instead of pale.</li>
 * </ul>
 *
 * Ground samples that sit too far from the neighbouring ones are skipped.
 */
@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class DenseHoldRenderer {
    /** The pale color of the rings. */
    private static final int PALE = 0xFFE2C4;
    /** The warm color over a low-stamina wearer and of the up-light. */
    private static final int WARM = 0xFF8A3D;
    /** The color of the ground stain. */
    private static final int DARK = 0x1E1512;
    /** Maximum segments of a ground ring. */
    private static final int RING_SEGS = 72;
    /** Traveling rings on the ground. */
    private static final int GROUND_RINGS = 3;
    /** Traveling bands at chest height. */
    private static final int CHEST_RINGS = 2;

    /** Ticks per ring cycle with no charge. */
    private static final float PERIOD_EMPTY = 24f;
    /** Ticks per ring cycle at full charge. */
    private static final float PERIOD_FULL = 16f;
    /** Radius a ground ring shrinks to at the end of its cycle. */
    private static final float RING_END = 0.4f;
    /** Half-width of the bright core of a ground ring, and the soft falloff on either side of it. */
    private static final double RING_CORE = 0.035, RING_SOFT = 0.16;

    /** Ticks to fade in once the hold starts. */
    private static final float FADE_IN = 4f;
    /** Ticks to fade out once the hold ends. */
    private static final float FADE_OUT = 4f;
    /** Ticks of the hit pulse. */
    private static final float HIT_TICKS = 6f;

    /** Per-player visual memory. */
    private static final class Local {
        /**
         * Integer.MIN_VALUE means no counter has been seen yet. The first active frame only
         * records the counter, so hits counted before this player was first seen never pulse.
         */
        int seenHits = Integer.MIN_VALUE;
        /**
         * Far enough in the past that (t - hitAt) / HIT_TICKS starts well above 1, so a new memory
         * shows no pulse.
         */
        float hitAt = -1000f;
        float shown;
        /**
         * NaN makes the first step snap to the release radius instead of easing up from zero.
         */
        float radius = Float.NaN;
        float presence;
        /**
         * NaN makes the first step use dt 0, so presence starts at 0 and fades in.
         */
        float lastT = Float.NaN;
        /**
         * No game time equals Long.MIN_VALUE, so grit may spawn on the very first frame.
         */
        long gritTick = Long.MIN_VALUE;
    }

    private static final Map<Integer, Local> LOCALS = new HashMap<>();
    private static net.minecraft.client.multiplayer.ClientLevel memoryLevel = null;

    private DenseHoldRenderer() {}

    /**
     * Draws after translucent blocks, using the game-time partial tick for
     * positions. A player's visuals keep fading out after the hold ends.
     */
    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent.AfterTranslucentBlocks event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        draw(mc, event.getPoseStack(), event.getLevelRenderState().cameraRenderState.pos, pt);
    }

    private static void draw(Minecraft mc, PoseStack poseStack, Vec3 cam, float pt) {
        // Entity ids only mean something within one level. A new level clears all memory, so a
        // reused id cannot inherit another player's fade.
        if (memoryLevel != mc.level) {
            LOCALS.clear();
            memoryLevel = mc.level;
        }
        long gameTime = mc.level.getGameTime();
        // The modulo keeps t small enough for float to still resolve the partial tick. At the wrap
        // t jumps back, and step clamps that negative dt to 0.
        float t = (gameTime % 100000L) + pt;

        Set<Integer> alive = new HashSet<>();
        List<Frame> frames = new ArrayList<>();
        for (Player p : mc.level.players()) {
            DenseVisual vis = DenseVisual.of(p);
            Local local = LOCALS.get(p.getId());
            // Players who are neither holding nor still fading get no memory at all.
            if (!vis.active() && local == null) continue;
            if (local == null) {
                local = new Local();
                LOCALS.put(p.getId(), local);
            }
            Frame f = step(local, vis, t, p, pt);
            if (f == null) {
                LOCALS.remove(p.getId());
                continue;
            }
            alive.add(p.getId());
            frames.add(f);
            // Grit only while still held, once per world tick.
            if (vis.active() && !mc.isPaused() && local.gritTick != gameTime) {
                local.gritTick = gameTime;
                grit(mc, mc.level, f, t);
            }
        }
        // Drops memory for players no longer in the level. Faded players were already removed
        // above.
        LOCALS.keySet().retainAll(alive);
        // With nothing to draw, no pose is pushed and no layer is begun.
        if (frames.isEmpty()) return;

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        poseStack.pushPose();
        // All vertices are built in world coordinates; this makes them camera-relative.
        poseStack.translate(-cam.x, -cam.y, -cam.z);
        PoseStack.Pose pose = poseStack.last();

        // Paint first: the stain at the feet.
        VertexConsumer dark = FxLayers.begin(buffers, FxLayer.PAINT);
        for (Frame f : frames) stain(pose, dark, mc.level, f);
        FxLayers.end(buffers, FxLayer.PAINT);

        // Then the lights: the up-light, the rings on the traced ground,
        // and the bands at the chest.
        FxLayer glow = FxLayer.LIGHT;
        VertexConsumer add = FxLayers.begin(buffers, glow);
        for (Frame f : frames) {
            upLight(pose, add, mc.level, f);
            groundRings(pose, add, mc.level, f, t);
            if (!f.firstPerson) chestRings(pose, add, f, t);
        }
        FxLayers.end(buffers, glow);
        poseStack.popPose();
    }

    /** One rendered player for this frame. {@code firstPerson} is true for the camera's own player in first-person view. */
    private record Frame(Vec3 feet, float radius, float charge, float presence, float hit, boolean low, boolean firstPerson) {}

    /** Advance one player's memory by dt and produce this frame, or null once faded out. */
    private static Frame step(Local l, DenseVisual vis, float t, Player p, float pt) {
        // dt is in ticks and clamped to 0..5, so a stall or the wrap of t cannot jump the fades.
        // It is 0 on the first frame.
        float dt = Float.isNaN(l.lastT) ? 0f : Mth.clamp(t - l.lastT, 0f, 5f);
        l.lastT = t;
        float targetRadius = (float) DenseAbility.releaseRadius(vis.stored());

        if (Float.isNaN(l.radius)) l.radius = targetRadius;
        if (vis.active()) {
            // A changed hit counter marks a new hit.
            if (l.seenHits != Integer.MIN_VALUE && vis.hits() != l.seenHits) {
                l.hitAt = t;
            }
            l.seenHits = vis.hits();
            // Presence reaches 1 after FADE_IN, 4 ticks.
            l.presence = Math.min(1f, l.presence + dt / FADE_IN);
            // This exponential approach is independent of frame rate. At dt 1 tick, ease is about
            // 0.295, so about 30% of the remaining gap closes per tick.
            float ease = 1f - (float) Math.exp(-dt * 0.35f);
            l.shown += (vis.chargeFraction() - l.shown) * ease;
            l.radius += (targetRadius - l.radius) * ease;
        } else {
            // After release, shown charge and radius stay frozen while presence drops 1/4 per
            // tick. A null return makes the caller forget the player.
            l.presence -= dt / FADE_OUT;
            if (l.presence <= 0f) return null;
        }

        float u = (t - l.hitAt) / HIT_TICKS;
        // hit runs 0..1 over the 6 ticks after a hit and is -1 otherwise. The pulse can carry on
        // into the fade-out.
        float hit = (u >= 0f && u < 1f) ? u : -1f;

        // The camera's own player in first person gets no chest rings.
        Minecraft mc = Minecraft.getInstance();
        boolean fp = p == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
        // low counts only while holding, so the throb stops on release.
        return new Frame(p.getPosition(pt), l.radius, l.shown, l.presence, hit, vis.active() && vis.low(), fp);
    }

    /** Ring cycle length in ticks, shorter as the charge fills. */
    private static float period(Frame f) {
        // For example, charge 0.5 gives a 20-tick cycle.
        return Mth.lerp(f.charge, PERIOD_EMPTY, PERIOD_FULL);
    }

    /** Looping progress of traveling ring {@code i} of {@code n}, evenly staggered and keyed to absolute time. */
    private static float progress(float t, float period, int i, int n) {
        // Ring i is offset by i/n of a cycle. With 3 rings, t 8 and period 24, the progresses are
        // 0.333, 0.667 and 0.
        float u = (t / period + (float) i / n) % 1f;
        // Java's % keeps the sign of the dividend, so a negative remainder is folded back into
        // 0..1.
        return u < 0f ? u + 1f : u;
    }

    /**
     * A traveling ring's radius: {@code u*u} eases it from the release radius
     * in to {@link #RING_END}; a fresh hit pulls the rings further in.
     */
    private static float groundRadius(Frame f, float u) {
        // u*u starts slowly and speeds up: at u 0.5 the ring has covered only 25% of the way in.
        float r = Mth.lerp(u * u, f.radius, RING_END);
        if (f.hit >= 0f) {
            // Pulled in harder the fresher the hit and the earlier the ring.
            r -= 0.30f * (1f - f.hit) * (1f - f.hit) * (0.4f + 0.6f * (1f - u));
        }
        // The 0.2 floor keeps the hit pull from collapsing a ring. For example, radius 2 at u 0
        // with a fresh hit gives 1.7.
        return Math.max(0.2f, r);
    }

    /**
     * Ground and chest rings share one palette: throbbing warm over a
     * low-stamina wearer, pale otherwise.
     */
    private static int ringColor(Frame f, float t) {
        // sin(t * 0.4π) repeats every 5 ticks, giving about 2.5 ticks warm and 2.5 ticks pale.
        if (f.low && Mth.sin(t * (float) (Math.PI * 0.4)) > 0f) return WARM;
        return PALE;
    }

    /** Traveling rings on the traced ground, faded in and out over their cycle and brighter with charge and over a low-stamina wearer. */
    private static void groundRings(PoseStack.Pose pose, VertexConsumer vc, ClientLevel level, Frame f, float t) {
        float period = period(f);
        int rgb = ringColor(f, t);
        // For example, full charge and full presence over a low wearer give 0.45 * 1.3 = 0.585.
        float base = (0.30f + 0.15f * f.charge) * f.presence * (f.low ? 1.3f : 1f);
        for (int i = 0; i < GROUND_RINGS; i++) {
            float u = progress(t, period, i, GROUND_RINGS);
            // A ring fades in over the first 12% of its cycle and out over the last 20%. At u 0.9
            // it shows half of base.
            float a = base * Mth.clamp(u / 0.12f, 0f, 1f) * Mth.clamp((1f - u) / 0.2f, 0f, 1f);
            // Near-invisible rings are skipped before any ground sampling.
            if (a <= 0.01f) continue;
            float r = groundRadius(f, u);
            groundBand(pose, vc, level, f.feet, r, a, rgb);
        }
    }

    /** One ring following the ground: a bright core with transparent soft edges. Segments with no ground or a large height jump are skipped. */
    private static void groundBand(PoseStack.Pose pose, VertexConsumer vc, ClientLevel level, Vec3 feet, double r, float alpha, int rgb) {
        // About 9 segments per block of radius, clamped to 16..72. For example, r 3 gives 27.
        int segs = Mth.clamp((int) Math.round(r * 9), 16, RING_SEGS);
        double[] ys = new double[segs + 1];
        for (int s = 0; s <= segs; s++) {
            double a = (Math.PI * 2) * s / segs;
            double y = groundY(level, feet.x + Math.cos(a) * r, feet.z + Math.sin(a) * r, feet.y);
            ys[s] = Double.isNaN(y) ? Double.NaN : y;
        }
        // Each strip is drawn with both windings so backface culling never hides it.
        double[] radii = {r - RING_CORE - RING_SOFT, r - RING_CORE, r + RING_CORE, r + RING_CORE + RING_SOFT};
        // Three strips: the inner soft edge rises from 0, the core stays at full alpha, and the
        // outer soft edge falls back to 0.
        float[] alphas = {0f, alpha, alpha, 0f};
        for (int s = 0; s < segs; s++) {
            if (Double.isNaN(ys[s]) || Double.isNaN(ys[s + 1])) continue;
            if (Math.abs(ys[s] - ys[s + 1]) > 0.6) continue; // steps: no hanging slabs
            double a0 = (Math.PI * 2) * s / segs, a1 = (Math.PI * 2) * (s + 1) / segs;
            for (int k = 0; k < 3; k++) {
                // Keeps inner edges from crossing the center when r is under RING_CORE +
                // RING_SOFT, which is 0.195.
                double ri = Math.max(0, radii[k]), ro = Math.max(0, radii[k + 1]);
                // Each ring is lifted 0.03 above the sampled top, higher than the stain (0.012)
                // and the up-light (0.02).
                Vertex i0 = flat(feet, a0, ri, ys[s] + 0.03, argb(alphas[k], rgb));
                Vertex i1 = flat(feet, a1, ri, ys[s + 1] + 0.03, argb(alphas[k], rgb));
                Vertex o0 = flat(feet, a0, ro, ys[s] + 0.03, argb(alphas[k + 1], rgb));
                Vertex o1 = flat(feet, a1, ro, ys[s + 1] + 0.03, argb(alphas[k + 1], rgb));
                quad(pose, vc, i0, i1, o1, o0);
                quad(pose, vc, o0, o1, i1, i0);
            }
        }
    }

    /** Bands converging at chest height, in the same colors as the ground rings, plus a shrinking pulse after each hit. */
    private static void chestRings(PoseStack.Pose pose, VertexConsumer vc, Frame f, float t) {
        float period = period(f);
        int rgb = ringColor(f, t);
        double y = f.feet.y + 1.05;
        for (int i = 0; i < CHEST_RINGS; i++) {
            float u = progress(t, period, i, CHEST_RINGS);
            // Bands shrink from 1.6 to 0.5 with the same u*u easing as the ground rings.
            float r = Mth.lerp(u * u, 1.6f, 0.5f);
            float a = (0.18f + 0.12f * f.charge) * f.presence
                    * Mth.clamp(u / 0.2f, 0f, 1f) * Mth.clamp((1f - u) / 0.25f, 0f, 1f);
            // Each later band sits 0.1 higher.
            airBand(pose, vc, f.feet, y + 0.1 * i, r, 0.03, a, rgb);
        }
        if (f.hit >= 0f) {
            // The hit pulse shrinks from 1.4 to 0.3 and fades from 0.6 over HIT_TICKS.
            float r = Mth.lerp(f.hit, 1.4f, 0.3f);
            float a = 0.6f * (1f - f.hit) * f.presence;
            airBand(pose, vc, f.feet, y + 0.1, r, 0.05, a, PALE);
        }
    }

    /** One flat band in the air: bright center, both edges fade out, drawn with both windings. */
    private static void airBand(PoseStack.Pose pose, VertexConsumer vc, Vec3 feet, double y, double r, double w, float alpha, int rgb) {
        if (alpha <= 0.01f) return;
        final int segs = 40;
        for (int s = 0; s < segs; s++) {
            double a0 = (Math.PI * 2) * s / segs, a1 = (Math.PI * 2) * (s + 1) / segs;
            Vertex i0 = flat(feet, a0, r - w, y, argb(0f, rgb));
            Vertex i1 = flat(feet, a1, r - w, y, argb(0f, rgb));
            Vertex m0 = flat(feet, a0, r, y, argb(alpha, rgb));
            Vertex m1 = flat(feet, a1, r, y, argb(alpha, rgb));
            // The outer falloff is twice as wide as the inner one.
            Vertex o0 = flat(feet, a0, r + 2.0 * w, y, argb(0f, rgb));
            Vertex o1 = flat(feet, a1, r + 2.0 * w, y, argb(0f, rgb));
            quad(pose, vc, i0, i1, m1, m0);
            quad(pose, vc, m0, m1, i1, i0);
            quad(pose, vc, m0, m1, o1, o0);
            quad(pose, vc, o0, o1, m1, m0);
        }
    }

    /**
     * Block particles kicked up where the ground rings cross the ground,
     * thrown inward toward the player. More likely with higher charge, and
     * only in the middle of a ring's cycle.
     */
    private static void grit(Minecraft mc, ClientLevel level, Frame f, float t) {
        float period = period(f);
        // Expected particles per tick over all rings run from 1 at no charge to 3 at full. Each
        // ring's chance is 1/3 up to 1.
        float perRing = (1f + 2f * f.charge) / GROUND_RINGS;
        for (int i = 0; i < GROUND_RINGS; i++) {
            float u = progress(t, period, i, GROUND_RINGS);
            // Only mid-cycle rings kick up grit.
            if (u < 0.08f || u > 0.85f) continue;
            if (level.random.nextFloat() > perRing) continue;
            float r = groundRadius(f, u);
            double a = level.random.nextDouble() * Math.PI * 2;
            double x = f.feet.x + Math.cos(a) * r, z = f.feet.z + Math.sin(a) * r;
            BlockPos pos = BlockPos.containing(x, f.feet.y - 0.2, z);
            BlockState state = level.getBlockState(pos);
            // If the block at foot level is air, the one below is tried.
            if (state.isAir()) state = level.getBlockState(pos = pos.below());
            double y = groundY(level, x, z, f.feet.y);
            // No particle is made over air or fluid, or where no ground top is found.
            if (state.isAir() || !state.getFluidState().isEmpty() || Double.isNaN(y)) continue;
            // Inward speed follows the ring's own shrink rate.
            double speed = Mth.clamp(2.0 * u * (f.radius - RING_END) / period * 0.7, 0.05, 0.35);
            Particle p = mc.particleEngine.createParticle(new BlockParticleOption(ParticleTypes.BLOCK, state), x, y + 0.05, z, 0, 0, 0);
            // Skipped when no particle was created. The fixed 0.06 lifts the particle slightly
            // upward.
            if (p != null) p.setParticleSpeed(-Math.cos(a) * speed, 0.06, -Math.sin(a) * speed);
        }
    }

    /** A dark disc on the ground at the feet, growing and deepening with the charge. */
    private static void stain(PoseStack.Pose pose, VertexConsumer vc, ClientLevel level, Frame f) {
        double y = groundY(level, f.feet.x, f.feet.z, f.feet.y);
        if (Double.isNaN(y)) return;
        // Alpha runs from 0.35 to 0.6 and radius from 0.8 to 1.8 as the charge fills.
        float a = (0.35f + 0.25f * f.charge) * f.presence;
        disc(pose, vc, f.feet, y + 0.012, 0.8 + 1.0 * f.charge, argb(a, DARK), argb(0f, DARK), false);
    }

    /**
     * A faint warm glow on the ground at the feet, appearing from 70% charge
     * and growing to full at the cap.
     */
    private static void upLight(PoseStack.Pose pose, VertexConsumer vc, ClientLevel level, Frame f) {
        // k is 0 up to 70% charge and 1 at full. For example, 85% gives 0.5.
        float k = Mth.clamp((f.charge - 0.70f) / 0.30f, 0f, 1f);
        if (k <= 0f) return;
        double y = groundY(level, f.feet.x, f.feet.z, f.feet.y);
        if (Double.isNaN(y)) return;
        disc(pose, vc, f.feet, y + 0.02, 0.90 + 0.5 * k, argb(0.12f * k * f.presence, WARM), argb(0f, WARM), true);
    }

    /** A triangle-fan disc, optionally with both windings so backface culling never hides it. */
    private static void disc(PoseStack.Pose pose, VertexConsumer vc, Vec3 c, double y, double r, int mid, int edge, boolean bothWindings) {
        Vertex m = new Vertex(c.x, y, c.z, mid);
        int segs = 24;
        for (int i = 0; i < segs; i++) {
            double a0 = (Math.PI * 2) * i / segs, a1 = (Math.PI * 2) * (i + 1) / segs;
            Vertex e0 = flat(c, a0, r, y, edge);
            Vertex e1 = flat(c, a1, r, y, edge);
            tri(pose, vc, m, e0, e1);
            if (bothWindings) tri(pose, vc, m, e1, e0);
        }
    }

    // ---- geometry helpers ----

    /**
     * Searches down up to four blocks from 0.6 above {@code nearY} for the
     * first collision shape; returns its top if it is within 0.7 above
     * {@code nearY}, else NaN.
     */
    private static double groundY(ClientLevel level, double x, double z, double nearY) {
        // Starting 0.6 above lets a slab or step slightly above the feet count as ground.
        BlockPos.MutableBlockPos pos = BlockPos.containing(x, nearY + 0.6, z).mutable();
        for (int i = 0; i < 4; i++) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) {
                VoxelShape shape = state.getCollisionShape(level, pos);
                if (!shape.isEmpty()) {
                    double top = pos.getY() + shape.max(Direction.Axis.Y);
                    // The first non-empty shape decides the result. A top more than 0.7 above
                    // nearY gives NaN rather than searching further down.
                    return top <= nearY + 0.7 ? top : Double.NaN;
                }
            }
            pos.move(0, -1, 0);
        }
        return Double.NaN;
    }

    private record Vertex(float x, float y, float z, int color) {
        Vertex(double x, double y, double z, int color) {
            this((float) x, (float) y, (float) z, color);
        }
    }

    private static Vertex flat(Vec3 c, double a, double r, double y, int color) {
        return new Vertex(c.x + Math.cos(a) * r, y, c.z + Math.sin(a) * r, color);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer vc, Vertex a, Vertex b, Vertex c, Vertex d) {
        tri(pose, vc, a, b, c);
        tri(pose, vc, a, c, d);
    }

    private static void tri(PoseStack.Pose pose, VertexConsumer vc, Vertex a, Vertex b, Vertex c) {
        vertex(pose, vc, a);
        vertex(pose, vc, b);
        vertex(pose, vc, c);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, Vertex v) {
        vc.addVertex(pose, v.x, v.y, v.z).setColor(v.color);
    }

    private static int argb(float alpha, int rgb) {
        // Alpha is clamped to 0..255, and any top byte in rgb is replaced.
        int a = Mth.clamp(Math.round(alpha * 255f), 0, 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }
}
