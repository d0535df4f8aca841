package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.TargetKind;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * <b>hurts when it moves</b> (unlock 4): while the body moves, it takes damage in
 * proportion to the distance it covers.
 *
 * <p>Movement is measured once per server tick and capped per tick, so a teleport
 * is not billed as a walk, and a change of dimension counts as no movement. The
 * cost accumulates and is dealt once it reaches a whole point of health.</p>
 */
public final class HurtsWhenItMovesEffect implements Effect {
    /** Health owed per block moved, per level. */
    private static final float HEALTH_PER_BLOCK_PER_LEVEL = 0.5f;
    /** The cap on movement counted in one tick, in blocks. */
    private static final double MAX_BLOCKS_PER_TICK = 1.0;
    /** Movement below this in a tick is ignored. */
    private static final double MIN_BLOCKS_PER_TICK = 0.01;
    /** The owed cost is dealt once it reaches this much health. */
    private static final float DEAL_AT = 1.0f;

    /** One held body's movement record. */
    private static final class Trail {
        /** Position at the last count. */
        Vec3 last;
        /**
         * The dimension of last. When it differs, last belongs to another world and its distance
         * means nothing.
         */
        ResourceKey<Level> dimension;
        /** Damage accumulated but not yet dealt. */
        float owed;
        /** The server tick already counted. */
        long countedAt = Long.MIN_VALUE;

        /**
         * Starts at the body's current place, so the first count measures from where the hold
         * began.
         */
        Trail(final LivingEntity body) {
            this.last = body.position();
            this.dimension = body.level().dimension();
        }
    }

    private static final HoldMemory<Trail> TRAILS = new HoldMemory<Trail>();

    @Override
    public String id() {
        return "hurts_when_it_moves";
    }

    @Override
    public int unlockLevel() {
        return 4;
    }

    @Override
    public double defaultWeight() {
        return 15;
    }

    @Override
    public boolean hasLevel() {
        return true; // hurts when it moves[1] = half a health point per block moved
    }

    @Override
    public String numberUnit() {
        return "awakened.command.unit.bare";
    }

    @Override
    public boolean supports(final TargetKind kind) {
        return kind != TargetKind.SELF;
    }

    @Override
    public boolean apply(final ServerPlayer caster, final LivingEntity target, final int level, final int age) {
        if (target == caster || !(target.level() instanceof final ServerLevel world)) {
            return false;
        }
        // The result of take is ignored; the record is fetched next either way.
        TRAILS.take(target, age, () -> new Trail(target));
        final Trail trail = TRAILS.get(target);
        final long now = world.getGameTime();
        // countedAt keeps several holds on one body from billing the same server tick twice.
        if (trail == null || trail.countedAt == now) {
            return false; // this tick was already counted
        }
        trail.countedAt = now;
        final Vec3 here = target.position();
        // Movement is capped per tick; a change of dimension counts as none.
        final double moved = trail.dimension == world.dimension()
                ? Math.min(MAX_BLOCKS_PER_TICK, here.distanceTo(trail.last)) : 0;
        // Position and dimension update even when the movement is ignored. A creep under 0.01
        // blocks a tick therefore never adds up.
        trail.last = here;
        trail.dimension = world.dimension();
        if (moved < MIN_BLOCKS_PER_TICK) {
            return false; // standing still costs nothing
        }
        // Sparks every fourth tick of age, and only on ticks with movement.
        if (age % 4 == 0) {
            Fx.burst(world, ParticleTypes.CRIT,
                    here.add(0, 0.1, 0), 2, target.getBbWidth() * 0.3, 0.05);
        }
        // For example, at level 1 a walk of 0.2 blocks a tick owes 0.1 a tick and is dealt after
        // 10 ticks. A 50-block teleport counts as 1 block and owes 0.5 per level.
        trail.owed += (float) moved * HEALTH_PER_BLOCK_PER_LEVEL * Math.max(1, level);
        // Deal the accumulated cost once it reaches a whole point; rapid, so
        // invulnerability frames do not swallow it.
        if (trail.owed < DEAL_AT) {
            return false;
        }
        // The debt is cleared before hurting, whether or not the hurt lands. The whole amount,
        // which may exceed 1, is dealt at once.
        final float owed = trail.owed;
        trail.owed = 0;
        // Generic damage, credited to the caster.
        return Dmg.hurtRapid(target, world, Dmg.by(caster, net.minecraft.world.damagesource.DamageTypes.GENERIC), owed);
    }

    @Override
    public void release(final LivingEntity target) {
        // Lets go of one hold; the trail lasts until the last hold is released.
        TRAILS.release(target);
    }

    @Override
    public void forget(final UUID bodyId) {
        TRAILS.forget(bodyId);
    }

    @Override
    public void forgetAllBodies() {
        TRAILS.clear();
    }
}
