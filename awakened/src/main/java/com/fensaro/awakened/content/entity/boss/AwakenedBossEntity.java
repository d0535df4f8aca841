package com.fensaro.awakened.content.entity.boss;

import com.fensaro.awakened.Config;
import com.fensaro.awakened.content.entity.TelegraphedAoe;
import com.fensaro.awakened.core.AwakenedThreat;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * The boss base.
 */
public abstract class AwakenedBossEntity extends Monster implements Enemy, AwakenedThreat {

	/** No combat action in progress. */
	public static final byte ACTION_NONE = 0;

	private static final EntityDataAccessor<Byte> DATA_ESCALATION = SynchedEntityData.defineId(AwakenedBossEntity.class, EntityDataSerializers.BYTE);
	private static final EntityDataAccessor<Byte> DATA_ACTION = SynchedEntityData.defineId(AwakenedBossEntity.class, EntityDataSerializers.BYTE);
	/** Progress through the current action, 0..1, synced to the client. */
	private static final EntityDataAccessor<Float> DATA_ACTION_PROGRESS = SynchedEntityData.defineId(AwakenedBossEntity.class, EntityDataSerializers.FLOAT);

	/** Windup and recover budgets of the current move, in ticks. */
	private static final EntityDataAccessor<Byte> DATA_MOVE_WINDUP = SynchedEntityData.defineId(AwakenedBossEntity.class, EntityDataSerializers.BYTE);
	private static final EntityDataAccessor<Byte> DATA_MOVE_RECOVER = SynchedEntityData.defineId(AwakenedBossEntity.class, EntityDataSerializers.BYTE);

	/** Health fractions at which the escalation tier climbs. */
	public static final float[] ESCALATION_GATES = {0.66f, 0.33f};

	protected final ServerBossEvent bossEvent;

	/** 1..3. Subclasses branch on this for phase content. */
	protected int escalation = 1;

	/** Per-attack scheduler; {@code null} when none is attached. */
	@Nullable
	private MoveScheduler<?> moveScheduler;
	/** Telegraphed AoE zones ticked by this boss each frame. */
	private final List<TelegraphedAoe.Zone> aoeZones = new ArrayList<>();
	/** Consecutive ticks the current target has been hidden. */
	private int hiddenTicks;
	@Nullable
	private LivingEntity hiddenTarget;
	/** Ticks until the next block-breaking pass. */
	private int destroyBlocksTick;
	/** Last tick a deflect hint was shown, per-boss rate limit. */
	private int lastDeflectMsgTick = -100;

	/**
	 * Death loot is held back until the death sequence ends, or until the entity is removed
	 * first, so it is released exactly once. Items spawned after release are blessed.
	 */
	private boolean lootReleased;
	@Nullable
	private DamageSource pendingLootSource;
	private boolean pendingLootFromAbility;
	/** Killer stashed at death and restored just before the loot drops. */
	@Nullable
	private EntityReference<Player> savedKiller;
	private int savedKillerMemory;

	protected AwakenedBossEntity(EntityType<? extends Monster> type, Level level, Component name, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {
		super(type, level);
		this.bossEvent = new ServerBossEvent(name, color, overlay);
	}

	/** Per-boss defense tuning (range, damage cap, grace). */
	protected abstract BossDefenses.Profile defenseProfile();

	/** A gate was just crossed (escalation already set). Follow up the phase content. */
	protected abstract void onEscalate(ServerLevel level, int tier);

	/**
	 * Whether to skip the generic crack and shake on escalation.
	 * {@link #onEscalate} still runs.
	 */
	protected boolean suppressEscalationJuice() {
		return false;
	}

	/**
	 * The target has been hidden (out of sight or deep below) past the grace window.
	 */
	protected void onTargetHidden(ServerLevel level, LivingEntity target) {
	}

	/** Actually apply damage — the base routes every incoming hit through {@link #hurtServer}. */
	protected boolean bossHurt(ServerLevel level, DamageSource source, float amount) {
		// Goes straight to Monster's hurtServer, so it does not re-enter the final override below.
		return super.hurtServer(level, source, amount);
	}

	/** The length of the cinematic death sequence. */
	protected int deathDuration() {
		return 20;
	}

	/** One beat of the cinematic death ({@code t} = {@code deathTime}, ticks since it began). */
	protected void deathBeat(ServerLevel level, int t) {
	}

	/** Signature drops for the cinematic death. */
	protected void dropCinematicLoot(ServerLevel level) {
	}

	/** Blesses a loot drop: fire, lava and blasts no longer destroy it. Null-safe. */
	protected static void bless(@Nullable ItemEntity item) {
		if (item != null) {
			item.setInvulnerable(true);
		}
	}

	/** Hook: the death sequence just began. */
	protected void onDeathSequenceStart() {
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_ESCALATION, (byte) 1);
		builder.define(DATA_ACTION, ACTION_NONE);
		builder.define(DATA_ACTION_PROGRESS, 0f);
		builder.define(DATA_MOVE_WINDUP, (byte) 0);
		builder.define(DATA_MOVE_RECOVER, (byte) 0);
	}

	/** The current combat action id, or {@link #ACTION_NONE}; synced to the client. */
	public final byte getAction() {
		return this.entityData.get(DATA_ACTION);
	}

	public final void setAction(byte action) {
		this.entityData.set(DATA_ACTION, action);
	}

	/** [0..1] progress through the current action. */
	public final float getActionProgress() {
		return this.entityData.get(DATA_ACTION_PROGRESS);
	}

	protected final void setActionProgress(float progress) {
		this.entityData.set(DATA_ACTION_PROGRESS, progress);
	}

	/** The move's telegraph window (ticks). */
	public final byte getMoveWindup() {
		return this.entityData.get(DATA_MOVE_WINDUP);
	}

	/** The move's post-swing recovery window (ticks). */
	public final byte getMoveRecover() {
		return this.entityData.get(DATA_MOVE_RECOVER);
	}

	/** Sets the attack-animation budget for the next move, clamped to 0..127 ticks. */
	protected final void setMoveBudget(int windupTicks, int recoverTicks) {
		// Clamped because the value is stored as a byte: anything above 127 would wrap to a
		// negative number.
		this.entityData.set(DATA_MOVE_WINDUP, (byte) Math.min(127, Math.max(0, windupTicks)));
		this.entityData.set(DATA_MOVE_RECOVER, (byte) Math.min(127, Math.max(0, recoverTicks)));
	}

	final void attachScheduler(MoveScheduler<?> scheduler) {
		this.moveScheduler = scheduler;
	}

	/** True while the scheduler suppresses movement. */
	public final boolean aiMovementSuppressed() {
		return moveScheduler != null && moveScheduler.suppressesMovement();
	}

	/** Aim committed by the current move, if any. */
	@Nullable
	public final Vec3 committedAim() {
		return moveScheduler != null ? moveScheduler.committedAim() : null;
	}

	/** The current move's committed origin, if any. */
	@Nullable
	public final Vec3 moveAnchor() {
		return moveScheduler != null ? moveScheduler.moveAnchor() : null;
	}

	/** Steers the committed heading toward {@code yawDeg}. */
	public final void steerCommittedFacing(float yawDeg) {
		if (moveScheduler != null) {
			moveScheduler.steerLockedFacing(yawDeg);
		}
	}

	/** One-shot gate behind mid-move effects. */
	public final boolean latchMoveEvent() {
		return moveScheduler != null && moveScheduler.latchMoveEvent();
	}

	/** The current move's event tick; -1 without a scheduler. */
	public final int moveEventTick() {
		return moveScheduler != null ? moveScheduler.moveEventTick() : -1;
	}

	/** The current move's windup (0 when no scheduler is attached). */
	public final int currentWindup() {
		return moveScheduler != null ? moveScheduler.currentWindup() : 0;
	}

	public final int currentTotal() {
		return moveScheduler != null ? moveScheduler.currentTotal() : 0;
	}

	public final int currentMoveTick() {
		return moveScheduler != null ? moveScheduler.currentMoveTick() : 0;
	}

	public final boolean isInRecover() {
		return moveScheduler != null && moveScheduler.isInRecover();
	}

	/** Adds an AoE zone to the ones this boss ticks. */
	public final void addAoe(TelegraphedAoe.Zone zone) {
		aoeZones.add(zone);
	}

	/** The synced escalation tier. */
	public final byte getEscalation() {
		return this.entityData.get(DATA_ESCALATION);
	}

	/** The current escalation tier. Subclasses branch phase content on this. */
	public final int escalationPhase() {
		return this.escalation;
	}

	/** Base damage scaled by escalation, +25% per tier above the first. */
	public float scaleDamage(float base) {
		// For example, base 10 gives 10 at tier 1, 12.5 at tier 2 and 15 at tier 3.
		return base * (1 + (this.escalation - 1) * 0.25f);
	}

	@Override
	public void aiStep() {
		super.aiStep();
		if (!(this.level() instanceof ServerLevel level)) {
			return;
		}
		this.bossEvent.setProgress(this.getHealth() / this.getMaxHealth());
		// Zones are ticked before the dying check, so telegraphs already placed still resolve
		// during the death sequence.
		TelegraphedAoe.tick(level, this, aoeZones);
		// A dying boss stops escalating, checking for hiding and breaking blocks.
		if (this.isDeadOrDying()) {
			return;
		}
		this.updateEscalation(level);
		Fx.wearVent(level, this, this.escalation);
		this.tickHidden(level);
		// Zero means no pass is pending. A positive count fires once when it reaches zero and is
		// not rearmed here.
		if (this.destroyBlocksTick > 0 && --this.destroyBlocksTick <= 0) {
			BossDefenses.blockBreakTick(level, this);
		}
	}

	/**
	 * The health of the next escalation gate this boss hasn't crossed yet, or 0 once past
	 * the last gate.
	 */
	public final float nextGateHealth() {
		float max = this.getMaxHealth();
		for (int i = 0; i < ESCALATION_GATES.length; i++) {
			// Skips gates already crossed. For example, with max 300 at tier 1 and health 250,
			// this returns 198; at tier 2 it returns 99.
			if (i + 2 > this.escalation) { // gate i crossed to tier i+2
				float at = max * ESCALATION_GATES[i];
				if (this.getHealth() > at) {
					return at;
				}
			}
		}
		return 0f;
	}

	/**
	 * Watches health cross the gates and raises the escalation tier. A big hit can jump
	 * several gates at once.
	 */
	protected final void updateEscalation(ServerLevel level) {
		// The tier is recomputed from the health fraction each tick but only ever raised, so
		// healing never lowers it. A hit down to 30% health goes from tier 1 straight to 3, and
		// onEscalate runs once with 3.
		float frac = this.getHealth() / this.getMaxHealth();
		int tier = 1;
		for (float gate : ESCALATION_GATES) {
			if (frac <= gate) {
				tier++;
			}
		}
		if (tier > this.escalation) {
			this.escalation = tier;
			// The field is set before onEscalate runs, so subclasses see the new tier in both
			// escalation and the synced value.
			this.entityData.set(DATA_ESCALATION, (byte) this.escalation);
			if (!suppressEscalationJuice()) {
				Fx.tierCrack(level, this);
				Fx.shake(level, this.position(), 30, 0.4f, 10, 40);
			}
			this.onEscalate(level, this.escalation);
		}
	}

	private void tickHidden(ServerLevel level) {
		LivingEntity target = this.getTarget();
		// Covers a target becoming null as well, so a lost target does not carry its count over.
		if (target != this.hiddenTarget) { // a retarget resets the grace
			this.hiddenTarget = target;
			this.hiddenTicks = 0;
		}
		if (target == null) {
			return;
		}
		// Counts as hidden when out of sight, or when the target's feet are 3 or more blocks below
		// the boss's.
		boolean hidden = !this.hasLineOfSight(target) || target.getY() <= this.getY() - 3.0;
		if (!hidden) {
			this.hiddenTicks = 0;
			return;
		}
		if (++this.hiddenTicks >= this.defenseProfile().hiddenGraceTicks()) {
			this.onTargetHidden(level, target);
			// Arms one block-breaking pass, on the wither's 20-tick countdown the field is named after.
			if (Config.BOSS_BLOCK_BREAKING.get() && this.destroyBlocksTick <= 0) {
				this.destroyBlocksTick = 20;
			}
			// Restarting at half the grace makes the hook fire again after half a grace window.
			// For example, with a grace of 40 it fires at tick 40, then every 20 ticks.
			this.hiddenTicks = this.defenseProfile().hiddenGraceTicks() / 2; // re-fire periodically
		}
	}

	@Override
	public final boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Dying → forward untouched.
		if (this.isDeadOrDying()) {
			return this.bossHurt(level, source, amount);
		}
		if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			BossDefenses.Profile profile = this.defenseProfile();
			Entity attacker = source.getEntity();
			// Hits from an attacker beyond the profile's range are ignored.
			if (Config.BOSS_RANGE_IMMUNITY.get() && attacker != null && attacker.distanceToSqr(this) > profile.range() * profile.range()) {
				return false;
			}
			if (Config.BOSS_DAMAGE_CAP.get()) {
				amount = Math.min(amount, profile.damageCap());
			}
		}
		return this.bossHurt(level, source, amount);
	}

	/** The death sequence: the start hook once, a beat each tick, and removal at {@link #deathDuration()}. */
	@Override
	protected void tickDeath() {
		if (!(this.level() instanceof ServerLevel level) || !Config.BOSS_DEATH_CINEMATICS.get()) {
			super.tickDeath();
			return;
		}
		if (this.deathTime++ == 0) {
			this.onDeathSequenceStart();
		}
		this.deathBeat(level, this.deathTime);
		if (this.deathTime >= this.deathDuration() && !this.isRemoved()) {
			this.remove(RemovalReason.KILLED);
		}
	}

	/** Holds the death loot back, stashing the killer and whether the killing hit was an ability's. */
	@Override
	protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
		this.pendingLootSource = source;
		this.pendingLootFromAbility = Dmg.inAbilityHit();
		this.savedKiller = this.lastHurtByPlayer;
		this.savedKillerMemory = this.lastHurtByPlayerMemoryTime;
	}

	@Override
	public void remove(RemovalReason reason) {
		if (!this.lootReleased && this.pendingLootSource != null && this.level() instanceof ServerLevel level) {
			// Released once: killer restored, then the vanilla and the signature drops, in the killing hit's kind.
			this.lootReleased = true;
			this.lastHurtByPlayer = this.savedKiller;
			this.lastHurtByPlayerMemoryTime = this.savedKillerMemory;
			Runnable drop = () -> {
				super.dropAllDeathLoot(level, this.pendingLootSource);
				this.dropCinematicLoot(level);
			};
			if (this.pendingLootFromAbility) {
				Dmg.asAbilityHit(drop);
			} else {
				drop.run();
			}
		}
		super.remove(reason);
	}

	@Override
	public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
		ItemEntity item = super.spawnAtLocation(level, stack);
		if (this.lootReleased) {
			bless(item);
		}
		return item;
	}
}
