/*
 * Sets off a blast at the target's middle on the first tick of a hold and again every 40 ticks.
 * The blast hurts each living body within a 3-block sphere that is not spared and knocks it back.
 * The target is lifted straight up, and other bodies are pushed more weakly the further they stand
 * from the centre. POPPED keeps the first blast to one per hold and is cleared through release,
 * forget and forgetAllBodies.
 */
package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.RuleEngine;
import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * {@code explodes}: a blast centred on the target that breaks no blocks, hurts every allowed body in
 * its radius and throws them back. The caster is spared.
 */
public final class ExplodesEffect implements Effect {

    private static final double RADIUS = 3.0;

    /** Knockback strength at the centre of the blast; it halves toward the edge. */
    private static final double KNOCKBACK = 0.9;

    /**
     * The target stands at the centre, so it has no horizontal direction to be thrown; it gets
     * this upward push instead.
     */
    private static final double CENTRE_LIFT = 0.35;

    /**
     * Targets that have already taken their first blast, so it fires once rather than on every start.
     */
    private static final HoldMemory<Boolean> POPPED = new HoldMemory<>();

    /** Ticks between repeated blasts. */
    private static final int REPEAT_TICKS = 40;

    @Override public String id()          { return "explodes"; }
    @Override public int unlockLevel()    { return 6; }
    @Override public double defaultWeight()  { return 6.0; }

    @Override public boolean instant() {
        return true;
    }

    @Override public int repeatTicks() {
        return REPEAT_TICKS;
    }

    @Override public boolean hasLevel()      { return true; }
    @Override public String numberUnit()     { return "awakened.command.unit.health"; }

    @Override public boolean apply(ServerPlayer caster, LivingEntity target, int level, int age) {
        // Fires on the first tick (once per hold) and then every REPEAT_TICKS.
        if (!(age == 0 ? POPPED.take(target, age, () -> Boolean.TRUE) : age % REPEAT_TICKS == 0)) {
            return false;
        }
        if (!(target.level() instanceof ServerLevel world)) return false;
        Vec3 centre = target.position().add(0, target.getBbHeight() * 0.5, 0);
        // Every body in the blast takes the same damage, and a level below 1 counts as 1.
        float damage = RuleEngine.ruleDamage(Math.max(1, level));
        DamageSource blast = Dmg.by(caster, DamageTypes.PLAYER_EXPLOSION);
        // A cube 6 blocks across around the centre gathers the candidates, and the sphere test
        // below trims them.
        AABB reach = new AABB(centre, centre).inflate(RADIUS);
        boolean struck = false;
        for (LivingEntity body : world.getEntitiesOfClass(LivingEntity.class, reach,
                e -> e.isAlive() && !spared(caster, target, e))) {
            double dist = body.position().add(0, body.getBbHeight() * 0.5, 0).distanceTo(centre);
            // Distance is measured centre to centre; the target is never dropped by this test.
            if (body != target && dist > RADIUS) continue; // AABB is a box; the blast is a sphere
            // The OR keeps struck true once any body is hurt, so the method reports success if
            // even one hit landed.
            struck |= Dmg.hurtThrough(body, world, blast, damage);
            if (body == target) {
                // The target sits at the centre, so it is lifted straight up.
                Harm.push(caster, body, 0, CENTRE_LIFT, 0);
            } else {
                // Away from the centre, weaker toward the edge.
                double reaching = KNOCKBACK * (1.0 - 0.5 * Math.min(1.0, dist / RADIUS));
                Harm.knockback(caster, body, reaching, centre.x - body.getX(), centre.z - body.getZ());
            }
        }
        // The particles and sound play even when no body was hurt.
        Fx.burst(world, ParticleTypes.EXPLOSION, centre, 3, 0.3 * RADIUS, 0.0);
        Fx.burst(world, ParticleTypes.POOF, centre, 24, 0.35 * RADIUS, 0.08);
        Fx.sound(world, centre, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.0f, 1.2f);
        return struck;
    }

    /**
     * Whether the blast leaves this body alone: the caster, anything other than the target carrying the
     * caster, and anything the caster is not allowed to harm.
     */
    private static boolean spared(ServerPlayer caster, LivingEntity target, LivingEntity body) {
        if (body == caster) return true;
        // The caster's mount is spared, unless that mount is the target itself.
        if (body != target && body.hasIndirectPassenger(caster)) return true;
        return !Harm.allowed(caster, body);
    }

    @Override public void release(LivingEntity target) { POPPED.release(target); }
    @Override public void forget(UUID bodyId)          { POPPED.forget(bodyId); }
    @Override public void forgetAllBodies()            { POPPED.clear(); }
}
