/*
 * Implements a boss that grows resistant to each player power it has been hit by, and punishes
 * players with moves that scale with its escalation tier. Ability damage enters through bossHurt,
 * which turns hits away while shielded, cuts damage from powers already in the synced absorbed
 * mask, and absorbs a new power by starting the hunch move. customServerAiStep runs each server
 * tick: it updates the combat and hover flags, advances the move scheduler, and fires strike when
 * a move's event latches. When idle and off cooldown, it picks a slam or a shielded volley. The
 * absorbed mask and a byte of flags are synced to clients, and only the mask is saved.
 */
package com.fensaro.awakened.content.entity.sentinel;

import com.fensaro.awakened.content.entity.SuppressorEntity;
import com.fensaro.awakened.content.entity.ThreatMoves;
import com.fensaro.awakened.content.entity.boss.AwakenedBossEntity;
import com.fensaro.awakened.content.entity.boss.BossDefenses;
import com.fensaro.awakened.content.entity.boss.MoveScheduler;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * The Sentinel: a towering boss that learns. The first ability hit of each
 * {@link AbsorbedPower} staggers it, then it adapts: that power only deals a fraction from then
 * on, and every absorbed power adds a bolt, in its colour, to the Sentinel's volley. The volley
 * is charged behind a shield; from tier 2 it hovers above the ground.
 */
public final class SentinelEntity extends AwakenedBossEntity {

    /**
     * Action ids passed to the move scheduler and read back through getAction() to tell which move
     * is running.
     */
    public static final byte ACTION_VOLLEY = 1;
    public static final byte ACTION_SLAM = 2;
    /** Hunched over after absorbing a power; it does not fire. */
    public static final byte ACTION_HUNCH = 14;

    /**
     * Holds the bits of the absorbed powers, using AbsorbedPower.bit(), so clients can colour the
     * boss and its HUD.
     */
    private static final EntityDataAccessor<Integer> DATA_ABSORBED = SynchedEntityData.defineId(SentinelEntity.class, EntityDataSerializers.INT);
    /**
     * Bit set for the shielded, hovering and combat states, read through flag() and written
     * through setFlag().
     */
    private static final EntityDataAccessor<Byte> DATA_FLAGS = SynchedEntityData.defineId(SentinelEntity.class, EntityDataSerializers.BYTE);
    private static final int FLAG_SHIELDED = 2;
    private static final int FLAG_HOVERING = 4;
    private static final int FLAG_COMBAT = 8;

    private static final BossDefenses.Profile DEFENSE_PROFILE = new BossDefenses.Profile(64.0, 40.0f, 5.0, 100);

    private static final int STAGGER_TICKS = 40;
    /** Share of damage an absorbed power still deals. */
    private static final float ADAPTED_SHARE = 0.35f;
    /**
     * Multiplier on every hit taken while hunched, applied after the adapted share. For example,
     * an adapted hit of 20 becomes 7, and then 10.5 if the boss is staggered.
     */
    private static final float STAGGER_BONUS = 1.5f;
    private static final double SLAM_RANGE = 6.0;
    /** The slam's reach grows a block per tier. */
    private static final double SLAM_RADIUS = 5.0;
    private static final double HOVER_HEIGHT = 3.0;

    /**
     * Drives the slam, volley and hunch moves. Only one runs at a time, and moves.active() blocks
     * new choices.
     */
    private final MoveScheduler<SentinelEntity> moves = new MoveScheduler<>(this);
    /**
     * Game tick before which no new move is picked; the first move waits until tick 60.
     */
    private int nextMoveAt = 60;

    public SentinelEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level, Component.translatable("entity.awakened.sentinel"), BossEvent.BossBarColor.WHITE,
                BossEvent.BossBarOverlay.NOTCHED_10);
        xpReward = 150;
        // Together with the empty checkDespawn, this keeps the boss in the world when no players
        // are near.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 600.0)
                .add(Attributes.ATTACK_DAMAGE, 18.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FLYING_SPEED, 0.3)
                .add(Attributes.ARMOR, 12.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 48.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ABSORBED, 0);
        builder.define(DATA_FLAGS, (byte) 0);
    }

    /** Bits of every {@link AbsorbedPower} absorbed so far. */
    public int getAbsorbedMask() {
        return this.entityData.get(DATA_ABSORBED);
    }

    public boolean isStaggered() {
        return getAction() == ACTION_HUNCH;
    }

    public boolean isShielded() {
        return flag(FLAG_SHIELDED);
    }

    public boolean isHovering() {
        return flag(FLAG_HOVERING);
    }

    /** Whether it has a target; synced so the client can start the battle music. */
    public boolean isInCombat() {
        return flag(FLAG_COMBAT);
    }

    private boolean flag(int bit) {
        return (this.entityData.get(DATA_FLAGS) & bit) != 0;
    }

    private void setFlag(int bit, boolean on) {
        byte flags = this.entityData.get(DATA_FLAGS);
        // Sets or clears a single bit and casts back to a byte. Other flags are kept as they are.
        this.entityData.set(DATA_FLAGS, (byte) (on ? flags | bit : flags & ~bit));
    }

    @Override
    protected BossDefenses.Profile defenseProfile() {
        return DEFENSE_PROFILE;
    }

    /**
     * Left empty so the usual despawn check never removes the boss.
     */
    @Override
    public void checkDespawn() {
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0D, true));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 32.0F));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    // ---- Absorbing ----

    @Override
    protected boolean bossHurt(ServerLevel level, DamageSource source, float amount) {
        // A shielded hit returns before any absorb check, so a power cannot be absorbed or
        // staggered through the shield.
        if (isShielded()) {
            Fx.burst(level, ParticleTypes.ELECTRIC_SPARK, position().add(0, getBbHeight() * 0.5, 0), 12, 1.0, 0.1);
            Fx.sound(level, position(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 0.6f, 1.6f);
            return false;
        }
        // Only hits from a player inside an ability hit count. Melee or other sources skip
        // adaptation, but they still get the stagger bonus.
        if (source.getEntity() instanceof ServerPlayer player && Dmg.inAbilityHit()) {
            // A player whose power id has no AbsorbedPower gets null here and deals full damage.
            AbsorbedPower power = AbsorbedPower.of(PowerService.data(player).powerId());
            if (power != null) {
                // An already absorbed power deals 35%, so a 20-damage hit deals 7. The first hit
                // of a new power deals full damage and starts the hunch.
                if ((getAbsorbedMask() & power.bit()) != 0) {
                    amount *= ADAPTED_SHARE;
                } else {
                    absorb(level, power);
                }
            }
        }
        if (isStaggered()) {
            amount *= STAGGER_BONUS;
        }
        return super.bossHurt(level, source, amount);
    }

    /** Takes {@code power} into the mask and hunches over while it adapts: the punish window. */
    private void absorb(ServerLevel level, AbsorbedPower power) {
        // ORs in the bit, so absorbing the same power again would leave the mask unchanged.
        this.entityData.set(DATA_ABSORBED, getAbsorbedMask() | power.bit());
        // Starts the hunch move, which lasts 40 ticks; isStaggered() reads that action back.
        moves.start(ACTION_HUNCH, 0, STAGGER_TICKS, true);
        setFlag(FLAG_SHIELDED, false);
        Fx.burst(level, Fx.dust(power.glowColor(), 2.0f), position().add(0, getBbHeight() * 0.5, 0), 60, 1.2, 0.1);
        Fx.sound(level, position(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 2.0f, 0.6f);
    }

    // ---- Moves ----

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        LivingEntity target = getTarget();
        // Refreshed every tick so the client's combat flag drops as soon as the target dies or is
        // lost.
        setFlag(FLAG_COMBAT, target != null && target.isAlive());
        // Runs before the move check, so hovering is updated even during a move or a hunch.
        tickHover();
        moves.tick();
        // While any move runs, nothing new is chosen and the shield stays as it is; strike runs
        // only when latchMoveEvent() reports true.
        if (moves.active()) {
            if (latchMoveEvent()) {
                strike(level);
            }
            return;
        }
        // Clears any shield left once no move is running, which covers a volley that ended without
        // firing.
        setFlag(FLAG_SHIELDED, false);
        if (target == null || !target.isAlive() || tickCount < nextMoveAt) {
            return;
        }
        int tier = escalationPhase();
        // Slams only within 6 blocks (squared distance of 36) and only on the ground, so a
        // hovering Sentinel always volleys.
        if (distanceToSqr(target) <= SLAM_RANGE * SLAM_RANGE && !isHovering()) {
            // The second argument drops with tier: 15 at tier 1 and 9 at tier 3.
            moves.start(ACTION_SLAM, 18 - 3 * tier, 12, true);
        } else {
            // The volley charges behind a shield.
            moves.start(ACTION_VOLLEY, 26 - 4 * tier, 10, true);
            setFlag(FLAG_SHIELDED, true);
            Fx.sound(level, position(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.0f, 0.7f);
        }
        // The cooldown counts from the moment of choosing: 50 ticks at tier 1, 40 at tier 2, 30 at
        // tier 3.
        nextMoveAt = tickCount + 50 - 10 * (tier - 1);
    }

    private void strike(ServerLevel level) {
        byte action = getAction();
        if (action == ACTION_SLAM) {
            // The radius grows with tier: 6 at tier 1 and 8 at tier 3. The damage goes through
            // scaleDamage.
            ThreatMoves.shockwave(level, this, SLAM_RADIUS + escalationPhase(), scaleDamage(12f), 0.05f, 60, 1.4, 0.6);
        } else if (action == ACTION_VOLLEY) {
            // Drops the shield at the moment of firing, so the boss is open between volleys.
            setFlag(FLAG_SHIELDED, false);
            fireVolley(level);
        }
    }

    /** One bolt, plus one per absorbed power trailing that power's colour. */
    private void fireVolley(ServerLevel level) {
        LivingEntity target = getTarget();
        // The target is checked again because it may have died or gone during the wind-up.
        if (target == null || !target.isAlive()) return;
        Vec3 muzzle = position().add(0, getBbHeight() * 0.8, 0);
        // The base bolt, passed 2.0. Each absorbed power adds a bolt passed 8.0, so two absorbed
        // powers give three bolts.
        level.addFreshEntity(SuppressorEntity.bolt(this, level, target, 2.0f));
        int mask = getAbsorbedMask();
        for (AbsorbedPower power : AbsorbedPower.values()) {
            if ((mask & power.bit()) != 0) {
                level.addFreshEntity(SuppressorEntity.bolt(this, level, target, 8.0f));
                Fx.burst(level, Fx.dust(power.glowColor(), 1.6f), muzzle, 10, 0.5, 0.05);
            }
        }
        Fx.sound(level, muzzle, SoundEvents.BREEZE_SHOOT, SoundSource.HOSTILE, 2.0f, 0.6f);
    }

    /** From tier 2 it floats a few blocks over the ground. */
    private void tickHover() {
        // A hunched Sentinel stops hovering and gets gravity back, so it drops to the ground
        // during the punish window.
        boolean hover = escalationPhase() >= 2 && !isStaggered();
        setFlag(FLAG_HOVERING, hover);
        setNoGravity(hover);
        if (hover) {
            double ground = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, getBlockX(), getBlockZ());
            Vec3 dm = getDeltaMovement();
            // Moves toward 3 blocks over the ground top at a tenth of the gap per tick, limited to
            // ±0.2. Being 5 blocks low gives 0.5, limited to 0.2.
            double lift = (ground + HOVER_HEIGHT - getY()) * 0.1;
            setDeltaMovement(dm.x, Math.max(-0.2, Math.min(0.2, lift)), dm.z);
        }
    }

    @Override
    protected void onEscalate(ServerLevel level, int tier) {
        Fx.sound(level, position(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.0f, 0.5f);
        Fx.burst(level, ParticleTypes.END_ROD, position().add(0, getBbHeight() * 0.5, 0), 50, 1.5, 0.1);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        // Only the mask is saved; flags and the move state start fresh on load, and a missing key
        // reads as 0.
        out.putInt("Absorbed", getAbsorbedMask());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        this.entityData.set(DATA_ABSORBED, in.getIntOr("Absorbed", 0));
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // The boss bar follows entity tracking, so only players who can see the Sentinel get it.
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
        return 40.0;
    }

    @Override
    public double bonusXp() {
        return 300.0;
    }

    @Override protected SoundEvent getAmbientSound() { return SoundEvents.BEACON_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.AMETHYST_BLOCK_HIT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.BEACON_DEACTIVATE; }
}
