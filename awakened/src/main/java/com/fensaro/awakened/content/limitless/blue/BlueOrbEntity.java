/*
 * The visible Blue orb, driven by two synced values: the age at which it releases and how it ends.
 * A held orb spawns with OPEN and a fade ending; an unheld one releases at age 40 and implodes.
 * letGo() and pop() act only while release is still ahead, so whichever runs first fixes the
 * ending. After release the server plays the collapse effect once and discards the orb 12 ticks
 * later. born and seed go in the spawn data so clients compute the same age.
 */
package com.fensaro.awakened.content.limitless.blue;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.limitless.LimitlessFx;
import com.fensaro.awakened.content.vfx.AbstractFxEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The visible bubble of Blue. Its synced release tick and ending decide how it closes.
 */
public final class BlueOrbEntity extends AbstractFxEntity {

	private static final EntityDataAccessor<Integer> DATA_RELEASE_AT = SynchedEntityData.defineId(BlueOrbEntity.class,
			EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> DATA_ENDING = SynchedEntityData.defineId(BlueOrbEntity.class,
			EntityDataSerializers.INT);

	/**
	 * Integer.MAX_VALUE, so age never reaches it while the orb is held.
	 */
	public static final int OPEN = Integer.MAX_VALUE;

	private int born;
	private long seed;
	private boolean collapsed;

	public BlueOrbEntity(EntityType<? extends BlueOrbEntity> type, Level level) {
		super(type, level);
	}

	public static BlueOrbEntity spawn(ServerLevel level, Vec3 at, boolean held) {
		BlueOrbEntity orb = new BlueOrbEntity(AwakenedEntities.LIMITLESS_BLUE_ORB.get(), level);
		orb.setPos(at.x, at.y, at.z);
		// Game time is cast to int; age() uses the same cast, so both sides subtract like values.
		orb.born = (int) level.getGameTime();
		orb.seed = level.random.nextLong();
		orb.entityData.set(BlueOrbEntity.DATA_RELEASE_AT, held ? BlueOrbEntity.OPEN : 40);
		orb.entityData.set(BlueOrbEntity.DATA_ENDING, held ? BlueEnd.FADE.ordinal() : BlueEnd.IMPLODE.ordinal());
		level.addFreshEntity(orb);
		LimitlessFx.orbOpened(level, at, held);
		return orb;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// Defaults before spawn() sets them: release at 40 and a fade ending.
		builder.define(BlueOrbEntity.DATA_RELEASE_AT, 40);
		builder.define(BlueOrbEntity.DATA_ENDING, BlueEnd.FADE.ordinal());
	}

	public float age(float partialTick) {
		// Example: 10 ticks after spawn with partial tick 0.5 gives 10.5.
		return (int) level().getGameTime() - born + partialTick;
	}

	/** @return {@link #OPEN} while the caster is still holding it */
	public int releaseAt() {
		return this.entityData.get(BlueOrbEntity.DATA_RELEASE_AT);
	}

	public long seed() {
		return seed;
	}

	public BlueEnd ending() {
		return BlueEnd.of(this.entityData.get(BlueOrbEntity.DATA_ENDING));
	}

	/** Stop holding it: it closes with a fade, no sooner than 8 ticks after it spawned. */
	public void letGo() {
		int age = (int) this.age(0);
		// Only the server changes release, and only while it is still ahead of the current age.
		if (level().isClientSide() || this.releaseAt() <= age) {
			return;
		}
		// A release within the first 8 ticks is pushed to age 8, e.g. letting go at age 3 keeps
		// the orb open until 8.
		this.entityData.set(BlueOrbEntity.DATA_RELEASE_AT, Math.max(8, age));
		this.entityData.set(BlueOrbEntity.DATA_ENDING, BlueEnd.FADE.ordinal());
	}

	/** Burst it now, ending with a pop. */
	void pop() {
		int age = (int) this.age(0);
		if (level().isClientSide() || this.releaseAt() <= age) {
			return;
		}
		// Release is set to the current age, so the next tick collapses it.
		this.entityData.set(BlueOrbEntity.DATA_RELEASE_AT, age);
		this.entityData.set(BlueOrbEntity.DATA_ENDING, BlueEnd.POP.ordinal());
	}

	@Override
	public void tick() {
		baseTick();
		// Effects and discarding happen on the server only.
		if (!(level() instanceof ServerLevel server)) {
			return;
		}
		float age = this.age(0);
		int release = this.releaseAt();
		if (age < release) {
			// Hum while open, ramping up over the first 8 ticks.
			LimitlessFx.orbHum(this, Mth.clamp(age / 8.0F, 0, 1));
			return;
		}
		// The collapse effect plays once, on the first tick at or past release.
		if (!collapsed) {
			collapsed = true;
			LimitlessFx.orbCollapsed(server, this);
		}
		// Lingers 12 ticks after release so the ending can play before removal.
		if (age >= release + 12) {
			this.discard();
		}
	}

	@Override
	protected void writeExtraSpawnData(RegistryFriendlyByteBuf buf) {
		// Written in the same order readExtraSpawnData reads them.
		buf.writeInt(born);
		buf.writeLong(seed);
	}

	@Override
	protected void readExtraSpawnData(RegistryFriendlyByteBuf buf) {
		born = buf.readInt();
		seed = buf.readLong();
	}

}
