/*
 * A fast melee monster that leaps at targets and then bites them. Its goal list tries the pounce
 * ahead of the ordinary melee attack, and it retaliates against attackers before it hunts visible
 * players. Each server-side override calls the base behaviour and then adds an Fx cue: a lock-on
 * flash when it first gets a target, red trails while it chases, an impact burst on each landed
 * bite, and a particle burst on death.
 */
package com.fensaro.awakened.content.entity;

import com.fensaro.awakened.content.entity.ai.StalkerPounceGoal;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Stalker — the ground rusher. Fast and fragile: it flashes a lock-on cue the instant it
 * acquires a target, pounces, and bites.
 */
public final class StalkerEntity extends Monster {

    public StalkerEntity(EntityType<? extends StalkerEntity> type, Level level) {
        super(type, level);
        this.xpReward = 6;
    }

    /** Type-safe attribute supplier so registration type-checks. */
    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the standard monster attribute set and overrides these five values.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 26.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.37D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.20D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.ATTACK_DAMAGE, 6.0D);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // The goal selector prefers lower numbers, so the pounce gets first claim before the plain
        // melee chase at 2.
        goalSelector.addGoal(1, new StalkerPounceGoal(this));   // the leap
        // 1.25 scales chase speed; false means it stops pursuing a target it can no longer see.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.25D, false));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.9D));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Retaliates against whatever hurt it.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // The true flag requires line of sight before it picks a player.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // ---- Telegraph at the moment of aggro ----

    /** Aggro edge on the server: plays the lock-on cue when a target is first acquired. */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // The previous target must be read before super.setTarget replaces it. The cue fires only
        // on the null-to-non-null edge, so switching from one target to another plays nothing. It
        // is drawn at 90% of the body height.
        LivingEntity previous = getTarget();
        super.setTarget(target);
        if (target != null && previous == null && level() instanceof ServerLevel level) {
            Fx.scanLock(level, position().add(0, getBbHeight() * 0.9D, 0), SoundEvents.BEACON_ACTIVATE, 0.9f, 1.3f);
        }
    }

    /** Red optic traces while chasing — the visible sprint. */
    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // The threshold 0.012 is a squared value, so the horizontal speed must exceed about 0.11
        // blocks per tick. nextInt(3) == 0 then limits the trail to roughly one chasing tick in
        // three.
        if (getTarget() != null && getDeltaMovement().horizontalDistanceSqr() > 0.012 && random.nextInt(3) == 0) {
            Fx.burst(level, Fx.OPTIC_RED, position().add(0, 0.1, 0), 2, 0.2, 0);
        }
    }

    /** The bite: red impact and a snarl on every landed strike. */
    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // The effects depend on the base result, so a strike that misses or is blocked shows
        // nothing.
        boolean hit = super.doHurtTarget(level, target);
        if (hit) {
            Vec3 at = target.position().add(0, target.getBbHeight() * 0.6, 0);
            Fx.burst(level, Fx.OPTIC_RED, at, 8, 0.25, 0.05);
            Fx.sound(level, position(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 0.7f, 0.7f);
        }
        return hit;
    }

    // ---- Sound: low, wet, armored-but-glassy ----

    @Override protected @Nullable SoundEvent getAmbientSound() { return SoundEvents.WARDEN_NEARBY_CLOSE; }
    @Override protected @Nullable SoundEvent getHurtSound(DamageSource s) { return SoundEvents.NETHERITE_BLOCK_HIT; }
    @Override protected @Nullable SoundEvent getDeathSound() { return SoundEvents.NETHERITE_BLOCK_BREAK; }

    @Override
    public void die(DamageSource source) {
        // The effects run before super.die and only on the server, where Fx is given a
        // ServerLevel. The burst is centred at mid-body height.
        if (level() instanceof ServerLevel level) {
            Vec3 at = position().add(0, getBbHeight() * 0.5, 0);
            Fx.burst(level, Fx.OPTIC_RED, at, 24, 0.40, 0.10);
            Fx.burst(level, ParticleTypes.SMOKE, at, 16, 0.30, 0.04);
        }
        super.die(source);
    }
}
