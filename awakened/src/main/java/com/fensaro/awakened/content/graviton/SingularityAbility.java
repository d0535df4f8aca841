/*
 * Places a gravity well at the aimed point and runs it from the per-player server tick in two
 * phases. For 64 ticks the well pulls enemies and loose entities toward its center and slows them,
 * and it grinds enemies for damage every 8 ticks. During the last 12 ticks the pull is stronger
 * and the visuals speed up. When the countdown runs out, implode deals one burst of damage and
 * knockback, then sets blast to 0. After that, each tick only draws the expanding shockwave until
 * shockwaveTick reports it finished and the well's entry is removed. Because the entry stays until
 * then, a player holds at most one well at a time, shockwave included.
 */
package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class SingularityAbility extends Ability {

    private static final float  COST           = 60.0f;
    private static final int    UNLOCK         = 10;
    private static final double AIM_RANGE      = 24;

    private static final int    DURATION_TICKS = 64;    // 3.2s of gathering; the well detonates when it ends
    private static final int    WINDUP_TICKS   = 12;    // 0.6s just before detonation - everything pulls much harder
    /**
     * Shared reach of the pull, the grind, the implosion and the outermost disk band.
     */
    private static final double RADIUS         = 10;
    private static final double PULL_BASE      = 0.30;
    private static final double PULL_EASE      = 1.20;  // extra pull at the rim, easing down toward the center
    private static final double PULL_LIFT      = 0.06;  // small upward pop
    private static final int    GRIND_INTERVAL = 8;
    private static final float  GRIND_DAMAGE   = 3.0f;
    private static final float  IMPLOSION_DAMAGE = 22.0f;
    private static final double IMPLOSION_KNOCKBACK = 2.0;
    private static final int    SHOCKWAVE_TICKS   = 14;
    private static final double SHOCKWAVE_REACH   = 22.0;

    private static final DustParticleOptions DISK       = Fx.dust(0x7A5CFF, 1.5f);
    private static final DustParticleOptions DISK_HOT   = Fx.dust(0xCDBBFF, 1.0f); // inner, heated band
    private static final Vec3                DISK_U     = new Vec3(1, 0, 0);
    /**
     * DISK_U and DISK_V span the tilted plane that every ring, filament and shockwave pop is drawn
     * in.
     */
    private static final Vec3                DISK_V     = new Vec3(0, 0.22, 0.98).normalize(); // tilted: ellipse
    /**
     * The cross product is perpendicular to the disk plane, so the jets stream straight out of
     * both faces of the disk.
     */
    private static final Vec3                DISK_AXIS  = DISK_U.cross(DISK_V).normalize();    // the jets
    private static final DustParticleOptions SHOCK      = Fx.dust(0xEAE0FF, 1.9f);             // bright blast shell

    /**
     * One Singularity per player UUID, held from activation until the shockwave's last frame.
     */
    private final Map<UUID, Singularity> wells = playerState();

    public SingularityAbility() {
        super("singularity", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().damage(IMPLOSION_DAMAGE).build();
    }

    @Override
    protected boolean cancelsOnDimensionChange() {
        return true;
    }

    @Override
    public boolean activate(ServerPlayer player) {
        // The entry is only removed after the shockwave ends, so recasting is refused during
        // detonation as well.
        if (wells.containsKey(player.getUUID())) {
            return fail(player, "awakened.graviton.singularity_busy");
        }

        // Raised 1.5 blocks so the well hovers above the aimed surface instead of sitting in it.
        Vec3 center = AimUtil.aimedPosition(player, AIM_RANGE).add(0, 1.5, 0);
        wells.put(player.getUUID(), new Singularity(DURATION_TICKS, center));

        ServerLevel level = player.level();
        Fx.burst(level, ParticleTypes.SONIC_BOOM, center, 1, 0, 0);
        Fx.burst(level, ParticleTypes.REVERSE_PORTAL, center, 60, 1.8, 0.5);
        GravitySupport.warpBurst(level, center, 80, 1.8);
        PowerService.playAnimation(player, "singularity");
        Fx.sound(level, center, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 2.2f, 0.6f);
        Fx.sound(level, center, SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 2.0f, 0.5f);
        return true;
    }

    @Override
    public void serverTick(ServerPlayer player) {
        Singularity well = wells.get(player.getUUID());
        if (well == null) {
            return;
        }

        ServerLevel level = player.level();
        Vec3 center = well.center;

        // Once detonated, the pull, grind and countdown are skipped. Only the visual shockwave
        // advances, and a false result drops the well from the map.
        if (well.blast >= 0) {
            if (!shockwaveTick(level, center, well)) {
                wells.remove(player.getUUID());
            }
            return;
        }

        // This is checked before the decrement at the bottom of the method, so windup covers the
        // ticks where ticksLeft is 12 down to 1, which are the final 12 gathering ticks.
        boolean windup = well.ticksLeft <= WINDUP_TICKS;
        vortexFx(level, center, well, windup);

        // The cooldown starts at 8 and is reset to 8 after each grind, so grinds land on ticks 8,
        // 16, … 64. The last one falls on the same tick as the implosion.
        boolean grind = --well.grindCooldown <= 0;
        int hits = 0;
        // Records the first crushed target that Foes.counts accepts. A grind gives at most one
        // mastery award, however many targets were hit.
        LivingEntity threat = null;
        for (LivingEntity target : GravitySupport.enemiesAround(level, player, center, RADIUS)) {
            double dist = Math.sqrt(target.distanceToSqr(center));
            double strength = pullStrength(dist, windup);
            GravitySupport.pull(target, center, strength, PULL_LIFT);
            // A 10-tick slowness reapplied every tick keeps targets slowed while they stay inside
            // the radius and lets it lapse shortly after.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 10, 3, false, false));
            // Clears fall distance built up by the lift and pull, so being dragged does not turn
            // into fall damage on landing.
            target.resetFallDistance();

            if (grind && GravitySupport.crush(level, player, target,
                    MasteryScaling.scaledDamage(GRIND_DAMAGE, player, balanceKey()))) {
                hits++;
                if (threat == null && Foes.counts(player, target)) {
                    threat = target;
                }
            }
        }

        // Non-enemy entities get the same distance-based pull but take no damage and get no
        // effects.
        for (Entity loose : GravitySupport.looseAround(level, center, RADIUS)) {
            GravitySupport.pullEntity(loose, center, pullStrength(Math.sqrt(loose.distanceToSqr(center)), windup), PULL_LIFT);
            loose.resetFallDistance();
        }

        if (grind) {
            well.grindCooldown = GRIND_INTERVAL;
            if (hits > 0) {
                MasterySystem.award(player, MasteryReason.HIT, threat);
            }
        }

        // Counting down after the pulls means the implosion hits targets in the positions this
        // tick's pull left them. The next tick then enters the shockwave branch with blast 0.
        if (--well.ticksLeft <= 0) {
            implode(player, level, center);
            well.blast = 0; // now in shockwave phase
        }
    }

    /** Suction grows toward the outer rim; the windup multiplies everything. */
    private static double pullStrength(double dist, boolean windup) {
        // Pull grows linearly with distance, capped at the rim. At the center it is 0.30, at 5
        // blocks 0.30 + 1.20 × 0.5 = 0.90, and at 10 blocks or more 1.50; windup multiplies these,
        // so the rim becomes 2.40.
        double ease = Math.min(1.0, dist / RADIUS);
        return (PULL_BASE + PULL_EASE * ease) * (windup ? 1.6 : 1.0);
    }

    private void vortexFx(ServerLevel level, Vec3 center, Singularity well, boolean windup) {
        // Spin is stored on the well so the rotation carries across ticks. It advances roughly
        // twice as fast in windup.
        double spin = (well.spin += windup ? 0.85 : 0.42);
        int bands = windup ? 6 : 5;
        for (int b = 1; b <= bands; b++) {
            // With 5 bands the radii are 2, 4, 6, 8, 10 and the rates 5, 2.5, about 1.67, 1.25, 1.
            // The innermost band therefore turns five times faster than the rim, and bands 1 and 2
            // use the hot color.
            double r = RADIUS * b / bands;
            double rate = RADIUS / r;                 // differential rotation: inner bands spin faster
            boolean hot = b <= 2;
            Fx.ring(level, hot ? DISK_HOT : DISK, center, DISK_U, DISK_V, r,
                    6 + b * 2, spin * rate);
        }

        // Core radius pulses by ±0.15 around its base as the spin advances.
        double coreR = (windup ? 1.7 : 1.2) + Math.sin(spin * 0.5) * 0.15;
        Fx.sphereShell(level, ParticleTypes.SMOKE, center, coreR, windup ? 34 : 22);
        Fx.burst(level, ParticleTypes.SQUID_INK, center, 2, 0.25, 0.0);

        // The jets: bright particles streaming ALONG the disk axis, both poles.
        double jet = windup ? 5.0 : 3.0;
        // Particles are spaced 0.6 blocks apart along the axis, out to about 3 blocks, or 5 during
        // windup.
        for (double d = 0.6; d <= jet; d += 0.6) {
            Fx.burst(level, ParticleTypes.END_ROD, center.add(DISK_AXIS.scale(d)), 1, 0.04, 0.0);
            Fx.burst(level, ParticleTypes.END_ROD, center.add(DISK_AXIS.scale(-d)), 1, 0.04, 0.0);
        }

        // Accretion filaments spiraling inward, each at a different shell.
        for (double r = RADIUS; r > 1.0; r -= 1.3) {
            double ang = spin * 1.4 + r * 0.9;
            Vec3 p = center
                    .add(DISK_U.scale(Math.cos(ang) * r))
                    .add(DISK_V.scale(Math.sin(ang) * r));
            Fx.burst(level, ParticleTypes.PORTAL, p, 1, 0.0, 0.0);
        }

        int beat = windup ? 10 : 20;
        // Keyed on world time rather than the well's own age, so the heartbeat falls on every 20th
        // game tick, or every 10th in windup, regardless of when the cast began.
        if (level.getGameTime() % beat == 0L) {
            Fx.sound(level, center, SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS,
                    windup ? 1.8f : 1.3f, windup ? 0.8f : 0.6f);
        }
    }

    private void implode(ServerPlayer player, ServerLevel level, Vec3 center) {
        // Damage is scaled once and applied equally to every enemy in range.
        float damage = MasteryScaling.scaledDamage(IMPLOSION_DAMAGE, player, balanceKey());
        int hits = 0;
        int finished = 0;
        for (LivingEntity target : GravitySupport.enemiesAround(level, player, center, RADIUS)) {
            if (GravitySupport.crush(level, player, target, damage)) {
                hits++;
                if (Foes.defeatedBy(target, player)) {
                    finished++;
                }
            }
            // Every enemy in range is shoved, including any that crush did not hit.
            GravitySupport.shove(target, center, IMPLOSION_KNOCKBACK, 0.7);
        }

        // The KILL reason is awarded once whenever at least one target was crushed. The quest feat
        // needs three or more of them defeated by the player.
        if (hits > 0) {
            MasterySystem.award(player, MasteryReason.KILL);
        }
        if (finished >= 3) {
            QuestSystem.feat(player, "graviton_collapse");
        }

        // THE COLLAPSE: everything hits at once, then the blast goes out.
        Vfx.sphere(level, center, 7.0, 0x6A5ACD, 10);
        Fx.burst(level, ParticleTypes.SONIC_BOOM, center, 1, 0, 0);
        Fx.burst(level, ParticleTypes.EXPLOSION_EMITTER, center, 1, 0, 0);
        Fx.burst(level, ParticleTypes.LARGE_SMOKE, center, 60, 4.0, 0.2);
        GravitySupport.warpBurst(level, center, 140, 5.0);
        Fx.sound(level, center, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 3.0f, 0.9f);
        Fx.sound(level, center, SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 2.2f, 1.4f);
        Fx.sound(level, center, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 2.2f, 0.4f);
    }

    /** Ticks the blast wavefront; false once {@link #SHOCKWAVE_TICKS} have passed. */
    private boolean shockwaveTick(ServerLevel level, Vec3 center, Singularity well) {
        // The age is read before the increment, so ages 0 to 13 each draw one frame, and the call
        // at age 14 returns false.
        int age = well.blast++;
        if (age >= SHOCKWAVE_TICKS) {
            return false;
        }
        double t = age / (double) SHOCKWAVE_TICKS;
        // Radius grows linearly from 1 to about 1 + 13/14 × 22 ≈ 21.4. Point count scales with it,
        // from the floor of 40 up to about 149.
        double radius = 1.0 + t * SHOCKWAVE_REACH;
        int points = Math.max(40, (int) (radius * 7));
        double phase = age * 0.25;
        Fx.ring(level, SHOCK, center, DISK_U, DISK_V, radius, points, phase);
        // A trailing ring 0.8 inside turns the opposite way, and a hot ring 0.7 outside turns 1.4
        // times as fast, which thickens the front.
        Fx.ring(level, SHOCK, center, DISK_U, DISK_V, radius - 0.8, points, -phase);
        Fx.ring(level, DISK_HOT, center, DISK_U, DISK_V, radius + 0.7, points, phase * 1.4);

        // Evenly spaced bright pops on the wavefront.
        int spokes = Math.max(18, points / 3);
        double step = Math.PI * 2.0 / spokes;
        for (int i = 0; i < spokes; i++) {
            double a = phase + i * step;
            Vec3 edge = center
                    .add(DISK_U.scale(Math.cos(a) * radius))
                    .add(DISK_V.scale(Math.sin(a) * radius));
            Fx.burst(level, ParticleTypes.END_ROD, edge, 1, 0.06, 0.0);
            level.sendParticles(ParticleTypes.POOF, edge.x, edge.y, edge.z, 1, 0.05, 0.05, 0.05, 0.02);
        }
        return true;
    }

    private static final class Singularity {
        private int ticksLeft;
        /**
         * Starting at the full interval delays the first grind until 8 ticks after the cast.
         */
        private int grindCooldown = GRIND_INTERVAL;
        private double spin;
        /**
         * A value of -1 means the well is still gathering. Any value of 0 or more counts shockwave
         * frames since detonation.
         */
        private int blast = -1; // >= 0: detonated, expanding the shockwave
        private final Vec3 center;

        private Singularity(int ticksLeft, Vec3 center) {
            this.ticksLeft = ticksLeft;
            this.center = center;
        }
    }
}
