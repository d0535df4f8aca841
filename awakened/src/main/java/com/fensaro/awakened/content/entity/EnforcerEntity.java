/*
 * A hostile melee mob that, besides the standard targeting, melee and wandering goals, runs a slam
 * state machine in customServerAiStep. When it stands on the ground, its cooldown has passed and a
 * live target is within 5 blocks, it records the target's position, sets the synced phase and
 * starts a 16-tick windup. Through the windup it stands rooted and marks the spot; at zero it
 * erupts there and starts a 100-tick cooldown. slamTicks, slamAt and slamReadyAt carry this state
 * between AI steps, timed against tickCount. Gaining a target when it had none plays a scan-lock
 * effect.
 */
package com.fensaro.awakened.content.entity;

import com.fensaro.awakened.core.AwakenedThreat;
import com.fensaro.awakened.core.Fx;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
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
 * Enforcer — the Overseer's foot soldier, a smaller frame of the same body. It brawls in melee
 * and, when its target stays close, rears up for a telegraphed ground slam
 * ({@link #PHASE_SLAM}) that erupts where the target stood when the windup began.
 */
public final class EnforcerEntity extends Monster implements AwakenedThreat {

    public static final byte PHASE_NONE = 0;
    /** Rearing up for the slam; synced so the model can lift its arms. */
    public static final byte PHASE_SLAM = 1;

    private static final EntityDataAccessor<Byte> DATA_PHASE = SynchedEntityData.defineId(EnforcerEntity.class, EntityDataSerializers.BYTE);

    /**
     * SLAM_WINDUP and SLAM_COOLDOWN count AI steps and entity ticks. The trigger range is compared
     * squared, and the radius and damage go to the eruption.
     */
    private static final int SLAM_WINDUP = 16;
    private static final int SLAM_COOLDOWN = 100;
    private static final double SLAM_TRIGGER_RANGE = 5.0;
    private static final double SLAM_RADIUS = 2.5;
    private static final float SLAM_DAMAGE = 8.0f;

    private int slamTicks;
    /**
     * A fresh Enforcer cannot start a slam before tick 40 of its life; after each slam this
     * becomes tickCount plus 100.
     */
    private int slamReadyAt = 40;
    /**
     * Set once when the windup starts, so the eruption lands on that spot, not where the target is
     * when the windup ends.
     */
    private Vec3 slamAt = Vec3.ZERO;

    public EnforcerEntity(EntityType<? extends EnforcerEntity> type, Level level) {
        super(type, level);
        this.xpReward = 10;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 60.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.27D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5D)
                .add(Attributes.ARMOR, 6.0D)
                .add(Attributes.FOLLOW_RANGE, 32.0D)
                .add(Attributes.ATTACK_DAMAGE, 9.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PHASE, PHASE_NONE);
    }

    /** The current attack phase, synced to the client. */
    public byte getPhase() {
        return this.entityData.get(DATA_PHASE);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // The true flag keeps it chasing a target it has lost sight of.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.1D, true));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // The previous target is read before the update, so the effect plays only on the change
        // from no target to some target, not on switching targets.
        LivingEntity previous = getTarget();
        super.setTarget(target);
        if (target != null && previous == null && level() instanceof ServerLevel level) {
            Fx.scanLock(level, position().add(0, getBbHeight() * 0.9D, 0), SoundEvents.BEACON_ACTIVATE, 0.8f, 1.0f);
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        LivingEntity target = getTarget();
        // While a windup runs the method returns early, so no second slam can begin and the target
        // is not re-read.
        if (slamTicks > 0) {
            // Rooted through the windup; the hazard glow marks the landing spot.
            getNavigation().stop();
            // Amber particles mark the spot every AI step, spread over half the slam radius.
            Fx.burst(level, Fx.HAZARD_AMBER, slamAt.add(0, 0.1, 0), 2, SLAM_RADIUS * 0.5, 0);
            if (--slamTicks == 0) {
                ThreatMoves.groundErupt(level, this, slamAt, SLAM_RADIUS, SLAM_DAMAGE, 0.6);
                this.entityData.set(DATA_PHASE, PHASE_NONE);
                // A slam resolving at tickCount 200 sets slamReadyAt to 300, the earliest tick for
                // the next windup.
                slamReadyAt = tickCount + SLAM_COOLDOWN;
            }
            return;
        }
        // Squared distance against 25 means within 5 blocks. The Enforcer must be on the ground,
        // so it never starts a slam mid-air or mid-jump.
        if (target != null && target.isAlive() && onGround() && tickCount >= slamReadyAt
                && distanceToSqr(target) <= SLAM_TRIGGER_RANGE * SLAM_TRIGGER_RANGE) {
            slamTicks = SLAM_WINDUP;
            slamAt = target.position();
            // The phase is synced for the model and is cleared back to PHASE_NONE only when the
            // eruption fires.
            this.entityData.set(DATA_PHASE, PHASE_SLAM);
            Fx.sound(level, position(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 1.0f, 0.6f);
        }
    }

    @Override
    public double bonusMastery() {
        return 2.0;
    }

    @Override
    public double bonusXp() {
        return 15.0;
    }

    @Override protected @Nullable SoundEvent getHurtSound(DamageSource s) { return SoundEvents.IRON_GOLEM_HURT; }
    @Override protected @Nullable SoundEvent getDeathSound() { return SoundEvents.IRON_GOLEM_DEATH; }
}
