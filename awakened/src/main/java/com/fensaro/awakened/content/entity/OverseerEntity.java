/*
 * Runs a ground boss that picks between a close stomp and a mid-range leap through a
 * MoveScheduler, with shorter windups and cooldowns as escalationPhase rises. customServerAiStep
 * first handles an airborne leap, counting leapTicks down and slamming a shockwave on landing.
 * Otherwise it advances the scheduler, steers toward the target while a move is active, and calls
 * land once the windup latches. land either fires the stomp shockwave or launches the leap at the
 * committed aim, then hands control to the airborne countdown. From tier 3 a hidden target brings
 * a blink next to it.
 */
package com.fensaro.awakened.content.entity;

import com.fensaro.awakened.content.entity.boss.AwakenedBossEntity;
import com.fensaro.awakened.content.entity.boss.BossDefenses;
import com.fensaro.awakened.content.entity.boss.MoveScheduler;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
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

/**
 * The Overseer: a surface boss that closes distance with telegraphed leaps, answers crowding
 * with a stomp shockwave, and from the third tier blinks behind a target that hides.
 * Its phase is the current move, synced through the boss action.
 */
public final class OverseerEntity extends AwakenedBossEntity {

    /**
     * Aliases the base no-move action, so getPhase reads it when no move runs.
     */
    public static final byte PHASE_NONE = ACTION_NONE;
    public static final byte PHASE_LEAP = 1;
    public static final byte PHASE_STOMP = 2;

    private static final BossDefenses.Profile DEFENSE_PROFILE = new BossDefenses.Profile(40.0, 30.0f, 3.0, 80);

    /**
     * Leaps need the target 7 to 22 blocks away; between 5 and 7 blocks no move starts.
     */
    private static final double LEAP_MIN_RANGE = 7.0;
    private static final double LEAP_MAX_RANGE = 22.0;
    private static final double STOMP_RANGE = 5.0;
    /**
     * The stomp reaches a block past the range that triggers it.
     */
    private static final double STOMP_RADIUS = 6.0;
    /**
     * Base gap between move starts, shortened by twice the tier trim.
     */
    private static final int MOVE_COOLDOWN = 50;

    private final MoveScheduler<OverseerEntity> moves = new MoveScheduler<>(this);
    /**
     * No move starts before tick 40.
     */
    private int nextMoveAt = 40;
    /** Ticks left airborne from a leap (0 when grounded); the landing slams. */
    private int leapTicks;
    /** A leap that has not landed by then is given up. */
    private static final int LEAP_TIMEOUT = 60;

    public OverseerEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level, Component.translatable("entity.awakened.overseer"), BossEvent.BossBarColor.RED,
                BossEvent.BossBarOverlay.NOTCHED_10);
        xpReward = 50;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 300.0)
                .add(Attributes.ATTACK_DAMAGE, 14.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                .add(Attributes.FOLLOW_RANGE, 40.0);
    }

    /** The current move ({@link #PHASE_LEAP}, {@link #PHASE_STOMP}) or {@link #PHASE_NONE}. */
    public byte getPhase() {
        return getAction();
    }

    @Override
    protected BossDefenses.Profile defenseProfile() {
        return DEFENSE_PROFILE;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0D, true));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7D));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // While airborne, the scheduler does not tick and no move is chosen.
        if (leapTicks > 0) {
            leapTicks--;
            // Landing needs ground contact and no upward speed, so a launch tick that still
            // touches the ground does not count; running out of leapTicks in the air ends the leap
            // with no slam.
            if (onGround() && getDeltaMovement().y <= 0) {
                leapTicks = 0;
                ThreatMoves.shockwave(level, this, 4.0, scaleDamage(10f), 0.8, 0.5);
            }
            return;
        }
        // The scheduler advances only while no leap is in the air.
        moves.tick();
        LivingEntity target = getTarget();
        if (moves.active()) {
            if (target != null) {
                // Turns the committed facing toward the target throughout the move.
                steerCommittedFacing(moves.yawTo(target.position()));
            }
            // The move lands once, at the end of its windup.
            if (latchMoveEvent()) {
                land(level);
            } else if (!isInRecover()) {
                Fx.burst(level, Fx.HAZARD_AMBER, position().add(0, 0.2, 0), 3, 1.5, 0);
            }
            return;
        }
        // New moves start only from the ground, with a live target and the cooldown past.
        if (target == null || !target.isAlive() || tickCount < nextMoveAt || !onGround()) {
            return;
        }
        double d = distanceToSqr(target);
        // Windups shorten by 4 ticks per tier.
        int trim = (escalationPhase() - 1) * 4;
        // Squared distance within 5 blocks (25) means a stomp; trim is 0, 4 or 8 for tiers 1 to 3,
        // so the stomp windup is 20, 16 or 12 ticks and the leap's 18, 14 or 10.
        if (d <= STOMP_RANGE * STOMP_RANGE) {
            moves.start(PHASE_STOMP, 20 - trim, 14, true);
            Fx.sound(level, position(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 1.4f, 0.6f);
        } else if (d >= LEAP_MIN_RANGE * LEAP_MIN_RANGE && d <= LEAP_MAX_RANGE * LEAP_MAX_RANGE) {
            moves.start(PHASE_LEAP, 18 - trim, 10, true);
            Fx.sound(level, position(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.4f, 0.8f);
        } else {
            // Outside both bands nothing starts and the cooldown is not set, so the check repeats
            // next tick.
            return;
        }
        // Cooldown of 50, 42 or 34 ticks for tiers 1 to 3.
        nextMoveAt = tickCount + MOVE_COOLDOWN - trim * 2;
    }

    private void land(ServerLevel level) {
        // Called when the active move's windup latches.
        if (getPhase() == PHASE_STOMP) {
            // From tier 2 the stomp also knocks shields down.
            ThreatMoves.shockwave(level, this, STOMP_RADIUS, scaleDamage(12f), 0.05f,
                    escalationPhase() >= 2 ? 60 : 0, 1.2, 0.5);
        } else {
            // The leap heads for the aim committed for the move; with none, no leap is made and
            // the move runs on to its recover.
            Vec3 aim = committedAim();
            if (aim != null) {
                ThreatMoves.leapTo(this, aim, 0.9, 1.4);
                // Hands control to the airborne countdown; cancelling the move leaves the
                // scheduler idle until the leap ends.
                leapTicks = LEAP_TIMEOUT;
                moves.cancel();
            }
        }
    }

    @Override
    protected void onEscalate(ServerLevel level, int tier) {
        Fx.burst(level, ParticleTypes.LARGE_SMOKE, position().add(0, getBbHeight() * 0.6, 0), 40, 1.0, 0.05);
        Fx.sound(level, position(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 2.0f, 0.5f);
        // From tier 3 the bar turns purple.
        if (tier >= 3) {
            bossEvent.setColor(BossEvent.BossBarColor.PURPLE);
        }
    }

    @Override
    protected void onTargetHidden(ServerLevel level, LivingEntity target) {
        // From tier 3 a hiding target gets visited.
        if (escalationPhase() >= 3) {
            ThreatMoves.blinkNear(this, target, 3.0, ParticleTypes.LARGE_SMOKE);
        }
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The boss bar is shown to each player that starts tracking the entity and removed when
        // tracking stops.
        bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    @Override
    public boolean isBoss() {
        return true;
    }

    @Override
    public double bonusMastery() {
        return 25.0;
    }

    @Override
    public double bonusXp() {
        return 150.0;
    }

    @Override protected SoundEvent getAmbientSound() { return SoundEvents.WARDEN_HEARTBEAT; }
    @Override protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.IRON_GOLEM_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.IRON_GOLEM_DEATH; }
}
