package com.fensaro.awakened.content.aero;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A live <b>Tornado</b>: a wind column rooted at a point. Living entities in the
 * wider reach are pulled toward it; those inside the funnel are dragged in,
 * <em>spun</em> along the swirl (tangent) and lifted, taking periodic damage.
 * Once a target has risen far enough, or the funnel is about to expire, it is
 * <b>flung outward and upward</b>. Items and projectiles in the funnel are
 * swirled and lofted.
 */
final class TornadoZone implements AeroAmbience.TickFx {

    /** Horizontal pull toward the column inside the funnel. */
    private static final double DRAG_IN = 0.16;
    /** Horizontal reach of the pull (blocks). */
    static final double INFLUENCE_RADIUS = 12;
    /** Reach below base (blocks). */
    private static final double BELOW_REACH = 6;

    /** Pull strength toward the centre near the core. */
    private static final double PULL_EDGE = 0.55;
    /** Pull strength toward the centre at {@link #INFLUENCE_RADIUS}. */
    private static final double PULL_RIM = 0.12;
    /** Upward pop as the wind pulls grounded targets off the floor. */
    private static final double FOOTING_POP = 0.12;
    /** Tangential swirl (blocks/tick). */
    private static final double SPIN = 0.08;
    /** Maximum lift added per tick near the core. */
    private static final double LIFT = 0.13;
    /** Desired climb rate near the core (blocks/tick). */
    private static final double LIFT_RATE = 0.20;

    /** Rise (blocks above the entry height) before a mob is flung. */
    private static final double LIFT_TARGET = 5.0;
    private static final int FLING_WINDOW = 15;

    private final ServerLevel level;
    private final Vec3 base; // column foot (funnel tip)
    private final ServerPlayer caster;
    private final UUID casterId;
    private final double flingStrength;
    private final float tickDamage;
    private final float flingDamage;

    /**
     * First Y at which each entity entered the funnel. It is never overwritten for the rest of the
     * cast, so leaving and re-entering does not reset the rise measured against LIFT_TARGET.
     */
    private final Map<UUID, Double> entryY = new HashMap<>();
    /**
     * Entities flung once by this cast. sweepLiving skips them from then on, so each is flung at
     * most once and is never dragged or pulled again.
     */
    private final Set<UUID> flung = new HashSet<>();
    /** Mobs flung by this cast, for the group-fling feat. */
    private final List<LivingEntity> flungMobs = new ArrayList<>();
    private final Consumer<TornadoZone> onEnd;

    private boolean ended;
    private int age;

    TornadoZone(ServerLevel level, Vec3 base, ServerPlayer caster, double flingStrength,
                float tickDamage, float flingDamage, Consumer<TornadoZone> onEnd) {
        this.level = level;
        this.base = base;
        this.caster = caster;
        this.casterId = caster.getUUID();
        this.flingStrength = flingStrength;
        this.tickDamage = tickDamage;
        this.flingDamage = flingDamage;
        this.onEnd = onEnd;
    }

    void end() {
        // Idempotent, so onEnd runs at most once even if both expiry and an outside caller end the
        // zone.
        if (ended) return;
        ended = true;
        onEnd.accept(this);
    }

    @Override
    public boolean tick() {
        if (ended) return false;
        age++;
        // The lifetime is 100 ticks. The group-fling feat is only checked on this natural expiry,
        // not when end() is called from outside.
        if (age > 100) {
            awardFlingCatch();
            end();
            return false;
        }

        sweepLiving();
        scatterLoose();
        // Wind band from the funnel out to the full reach.
        AeroVfx.pullBand(level, base, 4.0, INFLUENCE_RADIUS);
        return true;
    }

    /**
     * Group-fling feat: if 3+ counted foes were flung by this Tornado, award the
     * caster mastery for them and complete the quest feat.
     */
    private void awardFlingCatch() {
        // Foes.counts is evaluated at expiry, not at the moment of the fling. The caster is never
        // in flungMobs, so it cannot count toward the three.
        List<LivingEntity> worthThrowing = flungMobs.stream().filter(e -> Foes.counts(caster, e)).toList();
        if (worthThrowing.size() < 3) {
            return;
        }
        MasterySystem.award(caster, MasteryReason.HIT, worthThrowing);
        QuestSystem.feat(caster, "aero_fling_group");
    }

    private AABB bounds() {
        // Uses the same extents as inInfluence, from 6 below the base to 12 above it, so the
        // filter predicate only trims the corners of this box.
        return new AABB(base.x - INFLUENCE_RADIUS, base.y - BELOW_REACH, base.z - INFLUENCE_RADIUS,
                base.x + INFLUENCE_RADIUS, base.y + LIFT_TARGET + 7, base.z + INFLUENCE_RADIUS);
    }

    private double horizDist(Entity e) {
        double dx = e.getX() - base.x, dz = e.getZ() - base.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Within the spinning column: radius 4, from 2 below the base to 12 above it. */
    private boolean inFunnel(Entity e) {
        double dy = e.getY() - base.y;
        return horizDist(e) <= 4.0 && dy >= -2 && dy <= 12.0;
    }

    /** Caught by the wind: close enough (horizontally) and vertically within reach. */
    private boolean inInfluence(Entity e) {
        double dy = e.getY() - base.y;
        return horizDist(e) <= INFLUENCE_RADIUS && dy >= -BELOW_REACH && dy <= LIFT_TARGET + 7;
    }

    private void sweepLiving() {
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, bounds(),
                le -> le.isAlive() && inInfluence(le) && Harm.allowed(caster, le))) {
            UUID id = e.getUUID();
            if (flung.contains(id)) continue;

            // The caster is never pulled from the outskirts. Inside the funnel the caster is still
            // dragged and flung, but never damaged.
            if (!inFunnel(e)) {
                // In the wider wind reach: pull toward the centre; the caster is left alone.
                if (!id.equals(casterId)) {
                    pullInward(e);
                }
                continue;
            }

            double startY = entryY.computeIfAbsent(id, k -> e.getY());
            // Fling near the end of the funnel's life, after enough rise, or near the top.
            boolean forceFling = age >= 85 || e.getY() - startY >= LIFT_TARGET
                    || e.getY() - base.y >= LIFT_TARGET + 5.5;
            if (forceFling) {
                flingOut(e, id);
                continue;
            }
            drag(e);
            // Tick damage lands only at ages 20, 40, 60 and 80. That is at most four hits, because
            // flinging is forced from age 85.
            if (!id.equals(casterId) && age % 20 == 0) {
                Dmg.hurt(e, level, Dmg.by(caster, DamageTypes.PLAYER_ATTACK), tickDamage);
            }
        }
    }

    /**
     * The wind at the outskirts of the reach. Strength tapers from {@link #PULL_RIM}
     * at {@link #INFLUENCE_RADIUS} to {@link #PULL_EDGE} near the funnel and is
     * reduced by knockback resistance. While the target is below the base the pull
     * gains an <b>updraft</b>; a grounded target near the core gets a small pop.
     */
    private void pullInward(LivingEntity e) {
        double r = horizDist(e);
        // Guards the division when building the inward unit vector.
        if (r < 0.001) return;
        // t: 0 at the rim, 1 at the funnel edge.
        double t = Mth.clamp((INFLUENCE_RADIUS - r) / (INFLUENCE_RADIUS - 4.0), 0.0, 1.0);
        double kbRes = Mth.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
        double pull = (PULL_RIM + (PULL_EDGE - PULL_RIM) * t) * (1.0 - kbRes);
        // Full knockback resistance cancels the whole push, including the updraft.
        if (pull <= 0) return;

        Vec3 inward = new Vec3((base.x - e.getX()) / r, 0.0, (base.z - e.getZ()) / r);
        // Updraft while below the base, and a small ground-pop near the core.
        double up = 0.0;
        double depth = base.y - e.getY();
        if (depth > 0.5) {
            // For example, 3 blocks below the base gives 0.18 × t. The updraft is held between
            // 0.06 and 0.30 before scaling.
            up = Mth.clamp(depth * 0.06, 0.06, 0.30) * t;
        } else if (e.onGround() && t > 0.5) {
            up = FOOTING_POP * t;
        }
        e.push(inward.x * pull, up, inward.z * pull);
        // Makes the server send the changed velocity to clients.
        e.hurtMarked = true;
    }

    /**
     * Drag toward the column and <b>spin</b> the target around it. The lift is the
     * shortfall of the current vertical speed to {@link #LIFT_RATE}, capped at
     * {@link #LIFT}, so a mob already climbing isn't pushed further.
     */
    private void drag(LivingEntity e) {
        double dx = base.x - e.getX(), dz = base.z - e.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        Vec3 inward = horiz > 0.001 ? new Vec3(dx / horiz, 0, dz / horiz) : Vec3.ZERO;
        // The inward vector turned 90°. At the exact centre both are zero, so only the lift
        // applies.
        Vec3 tangent = new Vec3(-inward.z, 0, inward.x); // the swirl direction
        // A target at rest gets 0.20, capped to 0.13. At vy = 0.1 it gets 0.10. At vy ≥ 0.2 it
        // gets no lift.
        double lift = Mth.clamp(LIFT_RATE - e.getDeltaMovement().y, 0.0, LIFT);
        Vec3 push = inward.scale(DRAG_IN).add(tangent.scale(SPIN)).add(0, lift, 0);
        e.push(push.x, push.y, push.z);
        e.hurtMarked = true;
    }

    private void flingOut(LivingEntity e, UUID id) {
        double dx = e.getX() - base.x, dz = e.getZ() - base.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // At the exact centre the fling falls back to +X.
        Vec3 out = horiz > 0.001 ? new Vec3(dx / horiz, 0, dz / horiz) : new Vec3(1, 0, 0);
        // The upward part is 60% of the horizontal one. For example, strength 2 gives 2 outward
        // and 1.2 up.
        e.push(out.x * flingStrength, flingStrength * 0.6, out.z * flingStrength);
        e.hurtMarked = true;
        flung.add(id);
        if (!id.equals(casterId)) {
            flungMobs.add(e); // credited for the group-fling feat
            Dmg.hurt(e, level, Dmg.by(caster, DamageTypes.PLAYER_ATTACK), flingDamage);
            AeroVfx.flingBurst(level, e.position().add(0, e.getBbHeight() * 0.5, 0));
        }
    }

    /**
     * Swirl loose stuff (dropped items, projectiles) inside the funnel: a partial
     * inward pull, a swirl, a lift and some random jitter. Living entities are
     * handled in {@link #sweepLiving}.
     */
    private void scatterLoose() {
        RandomSource rand = level.random;
        for (Entity e : level.getEntitiesOfClass(Entity.class, bounds(),
                le -> le.isAlive() && inFunnel(le)
                        && (le instanceof ItemEntity || le instanceof Projectile))) {
            double dx = (base.x - e.getX()), dz = (base.z - e.getZ());
            double horiz = Math.sqrt(dx * dx + dz * dz);
            Vec3 inward = horiz > 0.001 ? new Vec3(dx / horiz, 0, dz / horiz) : Vec3.ZERO;
            Vec3 tangent = new Vec3(-inward.z, 0, inward.x);
            Vec3 jitter = new Vec3(rand.nextGaussian(), rand.nextGaussian() * 0.4, rand.nextGaussian()).scale(0.08);
            Vec3 push = inward.scale(DRAG_IN * 0.7)                  // partial inward, so they spiral
                    .add(tangent.scale(SPIN * 1.6))                  // stronger swirl
                    .add(0, LIFT * 0.4, 0)                           // lofted up into the funnel
                    .add(jitter);
            e.setDeltaMovement(e.getDeltaMovement().add(push));
            e.hurtMarked = true;
        }
    }
}
