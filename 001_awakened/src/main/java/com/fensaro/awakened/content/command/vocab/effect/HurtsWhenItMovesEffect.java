/*
 * Charges a non-self target damage for the distance it moves while the effect holds. Per-body
 * state lives in a Trail kept by HoldMemory: the last position, its dimension, the damage owed,
 * and the game tick last counted. Each tick adds the capped distance moved times 0.5 times the
 * level to the owed amount. Once that reaches one point, the whole sum is dealt as generic damage
 * from the caster and reset to zero. release, forget and forgetAllBodies clear the trails.
 */
package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.RuleEngine;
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
 * {@code hurts_when_it_moves}: the target is hurt for the ground it covers.
 *
 * <p>Distance moved each tick is added up as damage owed, and dealt once it reaches a whole point.
 */
public final class HurtsWhenItMovesEffect implements Effect {

    private static final float HEALTH_PER_BLOCK_PER_LEVEL = 0.5f;

    /** Distance counted in a single tick is capped at this. */
    private static final double MAX_BLOCKS_PER_TICK = 1.0;

    /**
     * Less than this never counts.
     */
    private static final double MIN_BLOCKS_PER_TICK = 0.01;

    /** How much owed damage builds up before it is dealt. */
    private static final float DEAL_AT = 1.0f;

    /** The last counted position, its dimension, and the damage owed so far. */
    private static final class Trail {
        Vec3 last;
        ResourceKey<Level> dimension;
        float owed;
        /** Game time this trail was last counted, so each tick is counted once. */
        long countedAt = Long.MIN_VALUE;

        Trail(LivingEntity body) {
            this.last = body.position();
            this.dimension = body.level().dimension();
        }
    }

    private static final HoldMemory<Trail> TRAILS = new HoldMemory<>();

    @Override public String id()          { return "hurts_when_it_moves"; }
    @Override public int unlockLevel()    { return 4; }
    @Override public double defaultWeight()  { return 15.0; }
    @Override public boolean hasLevel()      { return true; }
    @Override public String numberUnit()     { return "awakened.command.unit.bare"; }

    @Override public boolean supports(TargetKind kind) {
        return kind != TargetKind.SELF;
    }

    @Override public boolean apply(ServerPlayer caster, LivingEntity target, int level, int age) {
        if (target == caster || !(target.level() instanceof ServerLevel world)) return false;

        // take stores a new Trail when needed, and get reads back whatever is held; a null result
        // stops the tick below.
        TRAILS.take(target, age, () -> new Trail(target));
        Trail trail = TRAILS.get(target);
        // Count each game tick only once per body.
        long now = world.getGameTime();
        if (trail == null || trail.countedAt == now) return false;
        trail.countedAt = now;

        Vec3 pos = target.position();
        // A change of dimension counts as no movement.
        double moved = trail.dimension == world.dimension()
                ? Math.min(MAX_BLOCKS_PER_TICK, pos.distanceTo(trail.last))
                : 0.0;
        // The position is updated before the minimum check, so a body creeping under 0.01 blocks
        // per tick never builds up any debt.
        trail.last = pos;
        trail.dimension = world.dimension();
        if (moved < MIN_BLOCKS_PER_TICK) return false;

        // At level 2, moving 0.3 blocks a tick adds 0.3, so the debt reaches about 1.2 on the
        // fourth tick and is dealt then.
        trail.owed += (float) moved * HEALTH_PER_BLOCK_PER_LEVEL * Math.max(1, level);

        // Particles show on every fourth tick of age while the body moves.
        if (age % 4 == 0) {
            Fx.burst(world, ParticleTypes.CRIT, pos.add(0, 0.1, 0), 2, target.getBbWidth() * 0.3, 0.05);
        }

        if (trail.owed < DEAL_AT) return false;
        // The whole debt is dealt, including any overshoot past one point, and the debt is zeroed
        // whether or not the hit lands.
        float remaining = trail.owed;
        trail.owed = 0.0f;
        return Dmg.hurtRapid(target, world, Dmg.by(caster, DamageTypes.GENERIC),
                RuleEngine.ruleDamage(remaining));
    }

    @Override public void release(LivingEntity target) { TRAILS.release(target); }
    @Override public void forget(UUID bodyId)          { TRAILS.forget(bodyId); }
    @Override public void forgetAllBodies()            { TRAILS.clear(); }
}
