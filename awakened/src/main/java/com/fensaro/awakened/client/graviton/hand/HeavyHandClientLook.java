/*
 * Builds and draws the client-side visuals for two cases: a caster's grip on a target, and an
 * entity that carries a synced body visual with a numbered phase. gripOwn and bodyOwn each turn
 * their state into a HeavyHandSheet shape, build and draw its mesh, and cache the mesh in built
 * with the frame time. They also pass a signed strength to HeavyHandTidal.mark and throw particles
 * at most once per game tick. grip and body draw seams only from a cache entry stamped with the
 * same frame time, so they need the matching *Own call earlier in that frame; otherwise they draw
 * only the rings, arclets and seam cone. All cached maps are cleared when the client level
 * changes.
 */
package com.fensaro.awakened.client.graviton.hand;

import com.fensaro.awakened.client.graviton.GravitonDraw;
import com.fensaro.awakened.content.graviton.HeavyHandBodyVisual;
import com.fensaro.awakened.content.graviton.HeavyHandFx;
import com.fensaro.awakened.core.Fx;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side look of the Heavy Hand: the floor sheet under a grip or a body, its seams, the rings and
 * arclets around the target, and the debris and dust shed along the way.
 */
final class HeavyHandClientLook {

    // ── Palette ────────────────────────────────────────────────────────────────────────────────
    private static final int WARM = 0xFF8A3D;
    private static final int PALE = 0xFFE2C4;
    private static final int DARK = 0x1E1512;
    private static final int HOT = 0xFFF6E8;
    private static final int EMBER = 0xC2461C;

    /**
     * Number of short arcs that arclets draws around each ring.
     */
    private static final int ARCLETS = 10;
    /**
     * Number of points in each closed ring that loop produces.
     */
    private static final int LOOP_SEGS = 40;

    /**
     * Turns snap progress into ticks in grip: at s = 0.25 this gives 3 ticks, which is where the
     * kind-2 and kind-3 flash ring ends.
     */
    static final float SNAP_TICKS = 12f;
    /** Grip strength above which the hold reads as taut. */
    private static final float TAUT = 0.85f;

    /**
     * A mesh cached together with the frame time t it was built in. Readers compare t with fr.t(),
     * so a mesh left over from an earlier frame is never drawn.
     */
    private record Built(float t, HeavyHandSheet.Mesh mesh, float seams) {}

    /**
     * Keyed by caster id for grips and by -1 - entity id for bodies, so the two kinds of key never
     * collide.
     */
    private final Map<Integer, Built> built = new HashMap<>();
    /**
     * The floor point under the target from the last held frame, keyed by caster id; a snap starts
     * its slide from here.
     */
    private final Map<Integer, Vec3> holdFloor = new HashMap<>();
    /**
     * Game tick of the last newTick call for each key.
     */
    private final Map<Integer, Long> lastShed = new HashMap<>();
    @Nullable
    private ClientLevel memoryLevel;

    // ════════════════════════════════════════════════════════════════════════════════════════
    //  Sheet-state synthesis
    // ════════════════════════════════════════════════════════════════════════════════════════

    /** Damped cosine over [0, 1]: starts at 1.0, swings below zero, and settles at 0 by the end. */
    private static double springG(double x) {
        // Clamping holds inputs below 0 at 1.0 and inputs above 1 at 0, because the (1 - c) factor
        // is zero at c = 1.
        double c = Mth.clamp(x, 0, 1);
        return Math.cos(9.42477796076938 * c) * Math.exp(-3.2 * c) * (1.0 - c);
    }

    /** A well on the positive swing; the negative swing becomes a rebound bump. */
    private static void springWell(HeavyHandSheet.Shape sh, double amp, double x) {
        // On the negative swing lip is left as the caller set it, which is why bodyShape's phase 1
        // sets lip to 0 before calling.
        double g = springG(x);
        if (g >= 0) sh.lip = amp * g;
        else {
            sh.bump = -amp * g * 1.4;
            sh.bumpR = sh.lipR * 0.8;
        }
    }

    /** A dome on the positive swing; the negative swing presses down into a slightly shallower well. */
    private static void springDome(HeavyHandSheet.Shape sh, double amp, double x) {
        double g = springG(x);
        if (g >= 0) sh.bump = amp * g;
        else sh.lip = -amp * g * 0.9;
    }

    /** Visible rim radius, just past the hitbox. */
    private static double lipRadius(double w) {
        // For a width of 0.6 the rim radius is 0.9 + 0.18 = 1.08.
        return 0.9 + 0.3 * w;
    }

    /** How far the sheet spreads past its rim. */
    private static double reach(double w) {
        // For a width of 0.6 the sheet spreads 2.64 past its rim.
        return 2.4 + 0.4 * w;
    }

    /** Whether the entity's synced body visual is in the given phase and still running. */
    private static boolean marked(HeavyHandRenderer.Frame fr, @Nullable LivingEntity e, int phase) {
        // The hasData check comes before HeavyHandBodyVisual.of, so a null entity or one without
        // the attachment returns false.
        if (e == null || !e.hasData(HeavyHandBodyVisual.TYPE)) return false;
        HeavyHandBodyVisual bv = HeavyHandBodyVisual.of(e);
        // remaining is sampled at game time plus partial tick, so the phase ends smoothly between
        // ticks.
        return bv.phase() == phase && bv.remaining(fr.level().getGameTime() + fr.pt()) > 0f;
    }

    private static double radius(double h, double w) {
        // Ring radius follows whichever is larger, height or width: h = 1.8 and w = 0.6 give
        // max(1.65, 1.16) = 1.65.
        return Math.max(0.5 * h + 0.75, 0.6 * w + 0.8);
    }

    // ════════════════════════════════════════════════════════════════════════════════════════
    //  Owned grip
    // ════════════════════════════════════════════════════════════════════════════════════════

    /**
     * @return the live sheet shape while holding, the springing shape while snapping, or null when there
     * is no floor below or the target's body visual has taken over.
     */
    @Nullable
    private HeavyHandSheet.Shape gripShape(HeavyHandRenderer.Frame fr, HeavyHandRenderer.Grip g) {
        LivingEntity t = g.target();
        // Without a target, the height and width default to 1.8 by 0.6.
        double h = t != null ? t.getBbHeight() : 1.8;
        double w = t != null ? t.getBbWidth() : 0.6;
        Vec3 b = g.b();
        // g.b() is treated as the body centre, so the feet sit half a height below it.
        double feetY = b.y - h * 0.5;
        // The floor search starts 0.3 above the feet and is limited to 12; a NaN result means no
        // floor was found.
        double floor = fr.groundBelow(new Vec3(b.x, feetY + 0.3, b.z), 12);
        if (Double.isNaN(floor)) return null;
        // Weaker the higher the target's feet hang above the floor.
        double air = 1.0 / (1.0 + Math.max(0, feetY - floor - 0.3) / 3.0);
        int id = g.caster().getId();
        HeavyHandSheet.Shape sh = new HeavyHandSheet.Shape(b.x, b.z, floor);
        sh.t = fr.t();
        sh.reach = reach(w);
        sh.lipR = lipRadius(w);
        sh.bumpR = 0.75 + 0.25 * w;
        float s = g.snap();
        // A negative snap means the grip is still holding. Lifting raises a bump, and any other
        // hold sinks a darkened, cracked well.
        if (s < 0) {
            float f = g.f();
            boolean taut = f > TAUT;
            if (g.up()) sh.bump = (0.20 + 0.5 * f + (taut ? 0.08 : 0)) * air;
            else {
                // At f = 1 (taut) with air = 1, the well is 0.15 + 0.35 + 0.06 = 0.56 deep.
                sh.lip = (0.15 + 0.35 * f + (taut ? 0.06 : 0)) * air;
                sh.dark = 0.4 + 0.3 * f;
                sh.crack = (0.10 + 0.35 * f) * air;
            }
            sh.pinch = (0.12 + 0.25 * f) * air;
            // A taut grip stops the idle wobble.
            sh.idle = taut ? 0 : 0.025 * air;
            // Recorded on every held frame, so the snap branch below can start from the last held
            // point.
            holdFloor.put(id, new Vec3(b.x, floor, b.z));
            return sh;
        }
        // Snap: start from the last held floor point and the last held depth/height.
        Vec3 start = holdFloor.getOrDefault(id, new Vec3(b.x, floor, b.z));
        // These are the held lip and bump values without the taut extra, so the snap springs from
        // about the last held depth or height.
        double lastLip = (0.15 + 0.35 * g.f()) * air, lastBump = (0.20 + 0.5 * g.f()) * air;
        switch (g.snapKind()) {
            case 0 -> slideFrom(sh, start, b, g.caster().position(), s, true, lastLip);
            case 1 -> {
                // Returning null lets gripOwn drop the cached mesh, so only the body visual's
                // sheet is drawn.
                if (marked(fr, t, 4)) return null; // the body visual draws this one
                slideFrom(sh, start, b, g.caster().position(), s, false, lastLip);
            }
            case 2 -> {
                if (marked(fr, t, 1) || marked(fr, t, 3)) return null; // the body visual draws this one
                sh.dark = 0.65;
                sh.crack = 0.8 * (1 - s);
                // For the first 0.17 of the snap the well deepens from the held depth to 1.0. The
                // rest springs out, so s = 0.5 gives x = 0.33 / 0.83 ≈ 0.40.
                if (s < 0.17f) sh.lip = Mth.lerp(s / 0.17, lastLip, 1.0);
                else springWell(sh, 1.0, (s - 0.17) / 0.83);
                sh.pinch = 0.4 * (1 - s);
            }
            case 3 -> {
                if (marked(fr, t, 2)) return null; // the body visual draws this one
                springDome(sh, lastBump, s);
            }
            default -> {
                if (g.up()) springDome(sh, lastBump, s);
                else springWell(sh, lastLip, s);
                sh.pinch = 0.2 * (1 - s);
            }
        }
        return sh;
    }

    /** Slides the sheet centre from the held floor point toward the caster (yank) or away from it, fading
        as the snap runs out. */
    private static void slideFrom(HeavyHandSheet.Shape sh, Vec3 start, Vec3 body, Vec3 caster, float s,
            boolean yank, double lastLip) {
        // A yank points from the held floor point toward the caster; otherwise it points away from
        // the caster.
        Vec3 flat = yank ? caster.subtract(start) : start.subtract(caster);
        flat = new Vec3(flat.x, 0, flat.z);
        // When caster and start coincide horizontally, +x is used so normalize never divides by
        // zero.
        if (flat.lengthSqr() < 1.0e-6) flat = new Vec3(1, 0, 0);
        flat = flat.normalize();
        // The slide finishes at s = 0.625; at s = 0.3 the input is 0.48 and ease gives 1 - 0.52² ≈
        // 0.73 of the run.
        double e = ease(Math.min(1f, s * 1.6f));
        Vec3 bodyFlat = new Vec3(body.x, start.y, body.z);
        // The run is capped at 6 blocks for a yank and 3 otherwise, and a yank then travels only
        // 0.8 of it.
        double run = Math.min(bodyFlat.subtract(start).length(), yank ? 6.0 : 3.0);
        Vec3 c = start.add(flat.scale(run * e * (yank ? 0.8 : 1.0)));
        sh.cx = c.x;
        sh.cz = c.z;
        sh.dirX = flat.x;
        sh.dirZ = flat.z;
        // Falls from 1 at s = 0 to 0 at s = 1, so the well, pinch and wake all fade out as the
        // snap ends.
        double left = Math.pow(1f - s, 1.3);
        // The slid well is at least 0.35 deep at the start, even if the held well was shallower.
        sh.lip = Math.max(lastLip, 0.35) * left;
        sh.dark = 0.30;
        sh.skew = 0.70;
        sh.pinch = 0.2 * left;
        if (yank) {
            sh.wake = 0.26 * left;
            sh.wakePhase = s * 12 * 1.3;
            sh.reach += 1.2;
        }
    }

    void gripOwn(HeavyHandRenderer.Frame fr, HeavyHandRenderer.Grip g) {
        // Must run first, so entity ids from a previous level never match stale cache entries.
        forgetOnLevelChange(fr);
        int key = g.caster().getId();
        HeavyHandSheet.Shape sh = gripShape(fr, g);
        HeavyHandSheet.Mesh mesh = sh == null ? null : HeavyHandSheet.build(fr, sh);
        if (mesh != null) {
            HeavyHandSheet.draw(fr, mesh);
            // Holding at f = 1 gives 0.22 + 0.3 + 0.18 = 0.70. A snap at s = 0.5 gives 0.4 × 0.5 =
            // 0.2.
            float seams = g.holding() ? 0.22f + 0.3f * g.f() + (g.f() > TAUT ? 0.18f : 0f)
                    : 0.4f * (1f - g.snap());
            built.put(key, new Built(fr.t(), mesh, seams));
        } else built.remove(key);
        LivingEntity t = g.target();
        if (t == null) return;
        float s = g.snap();
        float k;
        // Holding at f = 0.5 gives smooth(0.5) = 0.5, positive when lifting and negative
        // otherwise.
        if (s < 0) k = (float) smooth(g.f()) * (g.up() ? 1f : -1f);
        else if (g.snapKind() == 2) k = -1.25f * (1f - s);
        else if (g.snapKind() == 3) k = 1.25f;
        else k = (g.up() ? 1f : -1f) * (float) smooth(g.f()) * (1f - s) * (1f - s);
        HeavyHandTidal.mark(t, k, fr.t());
        // Chips only while holding with a drawn sheet, on the first call this tick for this
        // caster, and only on even game ticks.
        if (s < 0 && mesh != null && newTick(fr, key) && fr.level().getGameTime() % 2 == 0)
            chipIn(fr, sh, g.up());
    }

    // ════════════════════════════════════════════════════════════════════════════════════════
    //  Body visual
    // ════════════════════════════════════════════════════════════════════════════════════════

    void bodyOwn(HeavyHandRenderer.Frame fr, HeavyHandRenderer.Body bd) {
        forgetOnLevelChange(fr);
        LivingEntity e = bd.body();
        // Negative keys keep body entries apart from grip entries, which are keyed by caster id.
        int key = -1 - e.getId();
        HeavyHandSheet.Shape sh = bodyShape(fr, bd);
        HeavyHandSheet.Mesh mesh = sh == null ? null : HeavyHandSheet.build(fr, sh);
        // Remaining fraction of the phase; it scales seams, strength and sheet depth below.
        float rem = bd.remaining();
        if (mesh != null) {
            HeavyHandSheet.draw(fr, mesh);
            float seams = switch (bd.phase()) {
                case 1 -> 0.30f + 0.35f * rem;
                case 4 -> 0.4f * rem;
                default -> 0.4f;
            };
            built.put(key, new Built(fr.t(), mesh, seams));
        } else built.remove(key);
        // Phase 1 opens at -1.25 for its first 3 ticks of age, then eases from -1.0 toward -0.4 as
        // rem runs out.
        float age = bd.age(), k = switch (bd.phase()) {
            case 1 -> age < 3 ? -1.25f : -(0.4f + 0.6f * rem);
            case 2 -> age < 8 ? 1.2f : 0.5f;
            case 3 -> 0.7f;
            default -> -0.5f * rem;
        };
        HeavyHandTidal.mark(e, k, fr.t());
        // Particle shedding happens at most once per game tick for this body, however many frames
        // are drawn.
        if (!newTick(fr, key)) return;
        RandomSource rand = fr.level().random;
        // Floor chips while phase 1 holds the sheet; dust drifting down onto the body in phase 3.
        if (bd.phase() == 1 && sh != null && mesh != null && fr.level().getGameTime() % 3 == 0) {
            chipIn(fr, sh, false);
        } else if (bd.phase() == 3) {
            // Dust starts 0.4 above the head plus 0.3 to 1.1 more, within ±0.7 horizontally, and
            // falls at 0.08 per tick.
            Vec3 top = bd.feet().add(0, e.getBbHeight() + 0.4, 0);
            Vec3 from = top.add((rand.nextDouble() - 0.5) * 1.4, 0.3 + rand.nextDouble() * 0.8,
                    (rand.nextDouble() - 0.5) * 1.4);
            particle(fr, Fx.dust(WARM, 0.8f), from, new Vec3(0, -0.08, 0));
        }
    }

    /**
     * The body visual's phase as a sheet state; null when there is no floor below, the phase is unknown,
     * or a phase-4 body is too far above the floor.
     */
    @Nullable
    private static HeavyHandSheet.Shape bodyShape(HeavyHandRenderer.Frame fr, HeavyHandRenderer.Body bd) {
        LivingEntity e = bd.body();
        Vec3 feet = bd.feet();
        double w = e.getBbWidth();
        float rem = bd.remaining(), age = bd.age();
        // Phase 1 looks for a floor only 4 blocks down; the other phases search up to 40, so a
        // raised body still finds one.
        double floor = fr.groundBelow(feet.add(0, 0.3, 0), bd.phase() == 1 ? 4 : 40);
        if (Double.isNaN(floor)) return null;
        // Height of the feet above the floor, never negative.
        double high = Math.max(0, feet.y - floor);
        HeavyHandSheet.Shape sh = new HeavyHandSheet.Shape(feet.x, feet.z, floor);
        sh.t = fr.t();
        sh.reach = reach(w);
        double lipR = lipRadius(w);
        sh.lipR = lipR;
        sh.bumpR = 0.75 + 0.25 * w;
        switch (bd.phase()) {
            case 1 -> {
                // The rim shrinks to 0.65 of its size as rem approaches 0.
                sh.lipR = lipR * (0.65 + 0.35 * rem);
                double depth = 0.2 + 0.55 * rem;
                // The lip ramps from 0.5 to 1.0 over two ticks of age, then settles to depth over
                // the next three; at rem = 1, depth is 0.75.
                if (age < 2) sh.lip = Mth.lerp(age / 2f, 0.5, 1.0);
                else if (age < 5) sh.lip = Mth.lerp((age - 2) / 3f, 1.0, depth);
                else sh.lip = depth;
                sh.crack = 0.4 + 0.6 * rem;
                sh.dark = 0.55 + 0.2 * rem;
                sh.pinch = 0.15 + 0.3 * rem;
                // At rem = 0.2, depth is 0.2 + 0.55 × 0.2 = 0.31. The spring amplitude matches it,
                // so the well does not jump when the spring-out begins.
                if (rem < 0.2f) { // spring out over the last fifth
                    double x = 1 - rem / 0.2;
                    sh.lip = 0;
                    // lip is zeroed first because springWell leaves it untouched on its negative
                    // swing.
                    springWell(sh, 0.31000000000000005, x);
                    sh.pinch *= 1 - x;
                    sh.crack *= 1 - x;
                }
            }
            case 2 -> {
                sh.coneR = 1.4 + 0.2 * w;
                // The cone chases the body's height up to 3.2 and reaches it within the first tick
                // of age.
                double chase = Math.min(high, 3.2);
                if (age < 8) {
                    sh.cone = chase * Math.min(1.0, age / 1.0);
                    sh.pinch = 0.35;
                } else if (age < 15) {
                    // Ages 8 to 15 map x onto 0..1. springG starts at 1, so the cone begins the
                    // spring at the 3.2 cap.
                    double x = (age - 8) / 7.0;
                    double g = springG(x);
                    if (g >= 0) sh.cone = 3.2 * g;
                    else sh.lip = -g * 0.5;
                    sh.pinch = 0.35 * (1 - x);
                } else { // a faint well that fades with height
                    // At 5 blocks up, k = 0.5 and the lip is 0.025; from 10 blocks up, no well
                    // remains.
                    double k = Mth.clamp(1 - high / 10.0, 0, 1);
                    sh.lip = 0.10 * k * k;
                    sh.dark = 0.3;
                    sh.pinch = 0.1 * k;
                }
            }
            case 3 -> {
                // The well shrinks from 0.55 on the floor to 0.15 at 8 or more blocks up.
                double k = Mth.clamp(1 - high / 8.0, 0, 1);
                sh.lip = 0.15 + 0.4 * k;
                sh.dark = 0.35;
                sh.pinch = 0.2 + 0.15 * k;
                sh.idle = 0.02;
            }
            case 4 -> {
                // A phase-4 body more than 0.6 above the floor gets no sheet at all.
                if (high > 0.6) return null;
                // Horizontal movement since the last tick, taken from the previous-tick position
                // fields.
                Vec3 move = new Vec3(e.getX() - e.xOld, 0, e.getZ() - e.zOld);
                // The threshold is a speed of 0.01 blocks per tick; below it the sheet keeps its
                // default direction.
                if (move.lengthSqr() > 1.0e-4) { // skew the sheet along the horizontal motion
                    Vec3 dir = move.normalize();
                    sh.dirX = dir.x;
                    sh.dirZ = dir.z;
                    sh.skew = 0.7;
                    sh.wake = 0.05 * rem;
                    sh.wakePhase = -age * 1.5;
                }
                sh.lip = 0.45 * rem;
                sh.dark = 0.3;
                sh.pinch = 0.2 * rem;
            }
            default -> {
                // Unknown phases draw nothing.
                return null;
            }
        }
        return sh;
    }

    // ════════════════════════════════════════════════════════════════════════════════════════
    //  Shared drawing — seams, rings, chipped-in debris, particles
    // ════════════════════════════════════════════════════════════════════════════════════════

    /** Throws a chip of the floor block from the sheet's edge back toward its centre. */
    private static void chipIn(HeavyHandRenderer.Frame fr, HeavyHandSheet.Shape sh, boolean lift) {
        // Samples the block just under the sheet's centre; air yields no chip.
        BlockState floor = fr.level().getBlockState(BlockPos.containing(sh.cx, sh.floor - 0.01, sh.cz));
        if (floor.isAir()) return;
        RandomSource rand = fr.level().random;
        double ang = rand.nextDouble() * Math.PI * 2;
        // Chips start between 0.7 and 0.9 of the reach from the centre, at a random angle.
        double rad = sh.reach * (0.7 + 0.2 * rand.nextDouble());
        double vy = lift ? 0.26 : 0.14;
        // Flight time under 0.04 gravity, so the horizontal speed carries the chip about to the centre.
        double air = 2 * vy / 0.04;
        // For example, vy = 0.14 gives 7 ticks in flight; a start radius of 2 then needs 2 / 7 ×
        // 1.1 ≈ 0.31 inward speed.
        double speed = rad / air * 1.1;
        particle(fr, new BlockParticleOption(ParticleTypes.BLOCK, HeavyHandFx.chip(floor)),
                new Vec3(sh.cx + Math.cos(ang) * rad, sh.floor + 0.15, sh.cz + Math.sin(ang) * rad),
                new Vec3(-Math.cos(ang) * speed, vy, -Math.sin(ang) * speed));
    }

    void grip(HeavyHandRenderer.Frame fr, HeavyHandRenderer.Grip g, VertexConsumer vc, boolean glow) {
        Built b = built.get(g.caster().getId());
        // Seams are drawn only in the non-glow pass, and only from a mesh built in this same
        // frame.
        if (!glow && b != null && b.t() == fr.t())
            HeavyHandSheet.seams(fr, vc, b.mesh(), b.seams(), DARK, g.ownerView());

        // In victim view no rings or arclets are drawn.
        if (g.victimView()) return;
        LivingEntity t = g.target();
        double h = t != null ? t.getBbHeight() : 1.8;
        double w = t != null ? t.getBbWidth() : 0.6;
        double r = radius(h, w) * 0.85;
        Vec3 c = g.b();
        float s = g.snap();
        float light = glowScale(fr, c);
        if (s < 0) {
            float f = g.f();
            boolean up = g.up(), taut = f > TAUT;
            // Lifting gathers the arclets' alpha toward the top of the ring; otherwise it gathers
            // toward the bottom.
            arclets(fr, vc, glow, g.ownerView(), c, r, g.up() ? -1 : 1, 0.35f + 0.45f * f, light);
            // A taut grip shows a bright, still hairline at 0.85; a slack one fades with f, from
            // 0.1 up to 0.4.
            hairline(fr, vc, glow, g.ownerView(), c, r, up, taut ? 0.85f : 0.1f + 0.3f * f, taut, 0f, light);
            // Seam cone from the floor up to the target's feet, only once they hang well above it.
            if (b != null && b.t() == fr.t()) {
                double feetY = c.y - h * 0.5;
                // feetY is compared with the floor of this frame's mesh, which gripOwn already
                // searched for.
                if (feetY - b.mesh().s.floor > 1.2)
                    seamCone(fr, vc, glow, new Vec3(c.x, feetY, c.z), b.mesh().s, 0.5f * f + 0.15f, light);
            }
            return;
        }
        float ticks = s * SNAP_TICKS;
        if ((g.snapKind() == 2 || g.snapKind() == 3) && ticks < 3) {
            float k = 1 - ticks / 3f; // kind 2 contracts the ring, kind 3 blooms it out
            // Kind 2 shrinks the ring to 0.75r at 1.5 ticks; kind 3 grows it to 1.15r. Because
            // flash equals k, the glow uses HOT only during the first 1.5 ticks.
            double rr = r * (g.snapKind() == 2 ? 1 - 0.5 * (1 - k) : 1 + 0.3 * (1 - k));
            hairline(fr, vc, glow, g.ownerView(), c, rr, g.snapKind() == 3, k, true, k, light);
        }
    }

    void body(HeavyHandRenderer.Frame fr, HeavyHandRenderer.Body bd, VertexConsumer vc, boolean glow) {
        LivingEntity e = bd.body();
        // Same key that bodyOwn used to cache this body's mesh.
        Built b = built.get(-1 - e.getId());
        if (!glow && b != null && b.t() == fr.t())
            HeavyHandSheet.seams(fr, vc, b.mesh(), b.seams(), DARK, false);

        if (bd.victimView()) return;
        double h = e.getBbHeight();
        double r = radius(h, e.getBbWidth()) * 0.85;
        // Rings centre on mid-body, half a height above the feet.
        Vec3 c = bd.feet().add(0, h * 0.5, 0);
        float light = glowScale(fr, c);
        // Phase 2 gathers the arclets toward the top; phase 3 gathers them toward the bottom and
        // adds the seam cone down to the feet.
        switch (bd.phase()) {
            case 2 -> arclets(fr, vc, glow, false, c, r, -1, 0.5f, light);
            case 3 -> {
                arclets(fr, vc, glow, false, c, r, 1, 0.6f, light);
                if (b != null && b.t() == fr.t())
                    seamCone(fr, vc, glow, bd.feet(), b.mesh().s, 0.55f, light);
            }
            default -> {}
        }
    }

    /** Scales glow by the local raw brightness, never below 0.45. */
    private static float glowScale(HeavyHandRenderer.Frame fr, Vec3 at) {
        // Brightness 15 gives 1.0 and brightness 0 gives 0.45.
        return 0.45f + 0.55f * fr.level().getMaxLocalRawBrightness(BlockPos.containing(at)) / 15f;
    }

    private static void hairline(HeavyHandRenderer.Frame fr, VertexConsumer vc, boolean glow, boolean own, Vec3 c,
            double r, boolean lift, float alpha, boolean taut, float flash, float light) {
        if (alpha <= 0.01f) return;
        Vec3[] basis = facing(fr.cam(), c);
        // Lift: tall oval. Descent: flat, wide oval.
        double ru = r * (lift ? 0.90 : 1.08), rv = r * (lift ? 1.20 : 0.88);
        // A taut ring has no wobble; a slack ring wobbles by up to 3% of its radius.
        Vec3[] pts = loop(c, basis[0], basis[1], ru, rv, taut ? 0.0 : 0.03, fr.t(), 2.1f);
        double far = far(fr, c);
        if (glow) {
            int rgb = flash > 0.5f ? HOT : taut ? WARM : EMBER;
            // The ribbon widens with flash and with camera distance through far, so it stays
            // visible from a distance.
            drawLoop(fr, vc, pts, own, (0.010 + 0.012 * flash) * far, alpha * light * (taut ? 0.55f : 0.30f), 0.2f, rgb, true);
        } else {
            // Dark loop, slightly inset.
            Vec3[] in = loop(c, basis[0], basis[1], ru - 0.03 * far, rv - 0.03 * far,
                    taut ? 0.0 : 0.03, fr.t(), 2.1f);
            drawLoop(fr, vc, in, own, 0.012 * far, alpha * 0.45f, 0.3f, DARK, false);
        }
    }

    private static void arclets(HeavyHandRenderer.Frame fr, VertexConsumer vc, boolean glow, boolean own, Vec3 c,
            double r, int gather, float alpha, float light) {
        Vec3[] basis = facing(fr.cam(), c);
        Vec3 u = basis[0], v = basis[1];
        double far = far(fr, c);
        float t = fr.t();
        int seg = 8;
        double span = Math.toRadians(25);
        // Short arcs slowly circling the ring; gather biases their alpha toward one side of it.
        for (int k = 0; k < ARCLETS; k++) {
            // Evenly spaced arcs drift with time, and odd-numbered arcs are offset by 0.2 radians.
            double mid = Math.PI * 2 * k / ARCLETS + t * 0.012 + (k % 2) * 0.2;
            // below is 1 at the bottom of the camera-facing ring and -1 at the top.
            double below = -Math.sin(mid);
            // With gather = 1, the bottom arc gets 0.35 + 0.65 = 1.0 and the top is clamped to
            // 0.1; gather = -1 swaps them.
            float a = alpha * (float) Mth.clamp(0.35 + 0.65 * gather * below, 0.1, 1.0);
            if (a <= 0.02f) continue;
            // (k × 7) % 3 cycles 0, 1, 2, which staggers the arcs at 1.05r, 1.125r and 1.2r.
            double rad = r * (1.05 + 0.15 * ((k * 7) % 3) / 2.0);
            Vec3[] pts = new Vec3[seg + 1];
            float[] fade = new float[seg + 1];
            for (int i = 0; i <= seg; i++) {
                double th = mid - span / 2 + span * i / seg;
                pts[i] = c.add(u.scale(Math.cos(th) * rad)).add(v.scale(Math.sin(th) * rad));
                // Fade out toward both ends of the arc.
                fade[i] = (float) Math.sin(Math.PI * i / seg) * fr.nearFade(pts[i], own);
            }
            if (glow) {
                GravitonDraw.ribbon(fr.pose(), vc, pts, fade, fr.cam(), 0, 0.016 * far, 0.45f * a * light, 0f,
                        PALE, PALE, true);
            } else {
                GravitonDraw.ribbon(fr.pose(), vc, pts, fade, fr.cam(), 0, 0.024 * far, 0.5f * a, 0f,
                        DARK, DARK, false);
            }
        }
    }

    /**
     * Seam cone: six curved lines from the floor around the rim (spread to 1.2× the rim radius) up to
     * {@code top}, slowly rotating.
     */
    private static void seamCone(HeavyHandRenderer.Frame fr, VertexConsumer vc, boolean glow, Vec3 top,
            HeavyHandSheet.Shape sh, float alpha, float light) {
        // Raised 0.02 so the feet sit just above the sheet's floor height.
        double floor = sh.floor + 0.02;
        double far = far(fr, top);
        int lines = 6, seg = 12;
        for (int k = 0; k < lines; k++) {
            double a = Math.PI * 2 * k / lines + fr.t() * 0.01;
            // Each foot lies on a circle of 1.2 × lipR around top's x and z.
            Vec3 foot = new Vec3(top.x + Math.cos(a) * sh.lipR * 1.2, floor, top.z + Math.sin(a) * sh.lipR * 1.2);
            // The control point is 70% of the way out and only 0.15 above the floor, so each line
            // hugs the floor before rising.
            Vec3 ctrl = new Vec3(Mth.lerp(0.7, top.x, foot.x), floor + 0.15, Mth.lerp(0.7, top.z, foot.z));
            Vec3[] pts = new Vec3[seg + 1];
            float[] fade = new float[seg + 1];
            for (int i = 0; i <= seg; i++) {
                double uu = (double) i / seg;
                pts[i] = bezier(foot, ctrl, top, uu);
                // Dim at the foot, fully faded at the top.
                fade[i] = (float) Math.sin(Math.PI * Math.min(1.0, uu * 0.9 + 0.1)) * fr.nearFade(pts[i], false);
            }
            if (glow) {
                GravitonDraw.ribbon(fr.pose(), vc, pts, fade, fr.cam(), 0, 0.012 * far, 0.35f * alpha * light, 0f,
                        EMBER, EMBER, true);
            } else {
                GravitonDraw.ribbon(fr.pose(), vc, pts, fade, fr.cam(), 0, 0.014 * far, 0.45f * alpha,
                        0f, DARK, DARK, false);
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════════════════════
    //  Bookkeeping
    // ════════════════════════════════════════════════════════════════════════════════════════

    /** Drops all cached state when the level changes. */
    private void forgetOnLevelChange(HeavyHandRenderer.Frame fr) {
        // Compares by reference, so any new ClientLevel instance resets the caches.
        if (memoryLevel != fr.level()) {
            built.clear();
            holdFloor.clear();
            lastShed.clear();
            memoryLevel = fr.level();
        }
    }

    /** True at most once per game tick for a key; the map is cleared once it passes 256 entries. */
    private boolean newTick(HeavyHandRenderer.Frame fr, int key) {
        long now = fr.level().getGameTime();
        // Every call records the current tick, so a second call in the same tick sees last == now.
        Long last = lastShed.put(key, now);
        // Clearing bounds the map's growth. Afterwards, any key may return true again within the
        // same tick.
        if (lastShed.size() > 256) lastShed.clear();
        return last == null || last != now;
    }

    private static void particle(HeavyHandRenderer.Frame fr, ParticleOptions options, Vec3 at, Vec3 v) {
        // Spawned with zero speed, then given its velocity. A null particle shows nothing.
        Particle p = fr.mc().particleEngine.createParticle(options, at.x, at.y, at.z, 0, 0, 0);
        if (p != null) p.setParticleSpeed(v.x, v.y, v.z);
    }

    // ════════════════════════════════════════════════════════════════════════════════════════
    //  Geometry
    // ════════════════════════════════════════════════════════════════════════════════════════

    /** Right and up vectors of a plane at {@code c} facing the camera. */
    private static Vec3[] facing(Vec3 cam, Vec3 c) {
        Vec3 toCam = cam.subtract(c);
        // A camera sitting on c falls back to facing +z.
        toCam = toCam.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : toCam.normalize();
        // World up with its component along the view removed, so it lies in the camera-facing
        // plane.
        Vec3 up = new Vec3(0, 1, 0).subtract(toCam.scale(toCam.y));
        // When looking almost straight up or down, +z is projected instead.
        if (up.lengthSqr() < 0.01) up = new Vec3(0, 0, 1).subtract(toCam.scale(toCam.z));
        up = up.normalize();
        // right = up × toCam, so it lies in the same plane and is perpendicular to up.
        Vec3 right = up.cross(toCam).normalize();
        return new Vec3[] { right, up };
    }

    private static Vec3[] loop(Vec3 c, Vec3 u, Vec3 v, double ru, double rv, double wob, float t, float seed) {
        Vec3[] p = new Vec3[LOOP_SEGS];
        for (int i = 0; i < LOOP_SEGS; i++) {
            double th = Math.PI * 2 * i / LOOP_SEGS;
            // Two sine terms with different lobe counts and speeds, seeded by phase, bend the
            // radius by at most ±wob.
            double k = 1 + wob * (0.6 * Math.sin(3 * th + t * 0.35 + seed)
                    + 0.4 * Math.sin(5 * th - t * 0.52 + seed * 1.7));
            p[i] = c.add(u.scale(Math.cos(th) * ru * k)).add(v.scale(Math.sin(th) * rv * k));
        }
        return p;
    }

    private static void drawLoop(HeavyHandRenderer.Frame fr, VertexConsumer vc, Vec3[] pts, boolean own,
            double half, float alpha, float edge, int rgb, boolean glow) {
        float[] fade = new float[pts.length];
        boolean any = false;
        for (int i = 0; i < pts.length; i++) {
            fade[i] = fr.nearFade(pts[i], own);
            // The ribbon is skipped when every point is faded out.
            any |= fade[i] > 0.01f;
        }
        if (any) GravitonDraw.ribbonLoop(fr.pose(), vc, pts, fade, fr.cam(), half, alpha, edge, rgb, glow);
    }

    private static double far(HeavyHandRenderer.Frame fr, Vec3 p) {
        // Widths stay unscaled within 8 blocks, grow linearly beyond that, and stop at 2.5 from 20
        // blocks away.
        return Mth.clamp(Math.sqrt(fr.cam().distanceToSqr(p)) / 8.0, 1.0, 2.5);
    }

    private static Vec3 bezier(Vec3 a, Vec3 c, Vec3 b, double u) {
        double m = 1 - u;
        // Quadratic Bezier: a at u = 0, b at u = 1, pulled toward c in between.
        return a.scale(m * m).add(c.scale(2 * m * u)).add(b.scale(u * u));
    }

    private static double smooth(double x) {
        double c = Mth.clamp(x, 0, 1);
        // Smoothstep: 0.25 gives 0.15625 and 0.5 gives 0.5.
        return c * c * (3 - 2 * c);
    }

    private static float ease(float x) {
        float c = Mth.clamp(x, 0f, 1f);
        // Quadratic ease-out: 0.5 gives 0.75.
        return 1 - (1 - c) * (1 - c);
    }
}
