package com.fensaro.awakened.content.command.vocab.effect;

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
 * <b>explodes</b> (unlock 6): the target explodes.
 *
 * <p>An instant effect: it fires on the first tick and then every
 * {@link #REPEAT_TICKS} ticks while held. Every living body within {@link #RADIUS}
 * of the target's centre (except the caster, anything carrying the caster, and
 * bodies the caster may not harm) takes damage equal to the level, credited to the
 * caster. The target is lifted; the others are knocked away from the centre, less
 * the farther they stand.</p>
 */
public final class ExplodesEffect implements Effect {
    /** Blast reach in blocks. */
    private static final double RADIUS = 3.0;
    /**
     * Knockback at the centre; it falls to half of this at the edge of RADIUS.
     */
    private static final double KNOCKBACK = 0.9;
    /** Upward push given to the exploding target. */
    private static final double CENTRE_LIFT = 0.35;

    /** Bodies whose first-tick blast has been taken. */
    private static final HoldMemory<Boolean> POPPED = new HoldMemory<>();

    /** Ticks between repeated blasts while the effect is held. */
    private static final int REPEAT_TICKS = 40;

    @Override
    public String id() {
        return "explodes";
    }

    @Override
    public int unlockLevel() {
        return 6;
    }

    @Override
    public double defaultWeight() {
        return 6;
    }

    @Override
    public boolean instant() {
        return true;
    }

    @Override
    public int repeatTicks() {
        return REPEAT_TICKS;
    }

    @Override
    public boolean hasLevel() {
        return true;
    }

    @Override
    public String numberUnit() {
        return "awakened.command.unit.health"; // explodes[8] = 8 health of blast
    }

    @Override
    public boolean apply(final ServerPlayer caster, final LivingEntity target,
            final int level, final int age) {
        // The first tick fires if it takes a hold on the body; after that, every
        // REPEAT_TICKS ticks.
        final boolean fires = age == 0 ? POPPED.take(target, age, () -> Boolean.TRUE)
                : (age % REPEAT_TICKS == 0);
        // Fires at ages 0, 40, 80 and so on. At age 0, a UUID already recorded on another instance
        // makes take return false, so there is no blast.
        if (!fires) {
            return false;
        }
        // On a client-side level nothing happens and the result is false.
        if (target.level() instanceof final ServerLevel world) {
            final Vec3 centre = target.position().add(0, target.getBbHeight() * 0.5, 0);
            // Level 0 or below still blasts for 1 health.
            final float damage = Math.max(1, level);
            // The blast is credited to the caster.
            final DamageSource blast = Dmg.by(caster, DamageTypes.PLAYER_EXPLOSION);
            // A cube of side 2 * RADIUS around the centre. The distance check below trims it to a
            // sphere.
            final AABB reach = new AABB(centre, centre).inflate(RADIUS);
            boolean hurtAny = false;
            for (final LivingEntity body : world.getEntitiesOfClass(LivingEntity.class, reach,
                    e -> e.isAlive() && !spared(caster, target, e))) {
                // Measured centre to centre, each at half its body's height.
                final double distance = body.position().add(0, body.getBbHeight() * 0.5, 0)
                        .distanceTo(centre);
                // The box reaches past the sphere at its corners; the target itself is always hit.
                if (body != target && distance > RADIUS) {
                    continue;
                }
                // The result is whether any body took damage, not whether the blast fired.
                hurtAny |= Dmg.hurtThrough(body, world, blast, damage);
                if (body == target) {
                    // The target itself is thrown upward.
                    Harm.push(caster, body, 0, CENTRE_LIFT, 0);
                    continue;
                }
                // Others are knocked away from the centre, weaker with distance.
                final double falloff = 1.0 - 0.5 * Math.min(1.0, distance / RADIUS);
                // For example, at distance 0 the push is 0.9, at 1.5 blocks 0.9 * 0.75 = 0.675,
                // and at the edge 0.45.
                Harm.knockback(caster, body, KNOCKBACK * falloff,
                        centre.x - body.getX(), centre.z - body.getZ());
            }
            // Particles and sound play even when no body was hurt.
            Fx.burst(world, ParticleTypes.EXPLOSION, centre, 3, RADIUS * 0.3, 0);
            Fx.burst(world, ParticleTypes.POOF, centre, 24, RADIUS * 0.35, 0.08);
            Fx.sound(world, centre, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS,
                    1.0f, 1.2f);
            return hurtAny;
        }
        return false;
    }

    /** The caster, anything carrying the caster (other than the target), and bodies
     *  the caster may not harm are spared by the blast. */
    private static boolean spared(final ServerPlayer caster, final LivingEntity target,
            final LivingEntity body) {
        // The caster is spared even when the caster is the target.
        if (body == caster) {
            return true;
        }
        // A body carrying the caster is spared unless it is itself the target.
        if (body != target && body.hasIndirectPassenger(caster)) {
            return true;
        }
        // Everything else rests on Harm.allowed, which may spare the target as well.
        return !Harm.allowed(caster, body);
    }

    @Override
    public void release(final LivingEntity target) {
        // Lets go of one hold; the record lasts until the last hold is released.
        POPPED.release(target);
    }

    @Override
    public void forget(final UUID bodyId) {
        // Drops the record whatever its hold count.
        POPPED.forget(bodyId);
    }

    @Override
    public void forgetAllBodies() {
        POPPED.clear();
    }
}
