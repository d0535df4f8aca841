package com.fensaro.awakened.content.scaler;

import com.fensaro.awakened.content.AwakenedEntities;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A noclip, gravity-free entity that a latched rider actually mounts when the thing being gripped cannot serve as the
 * vehicle itself (see {@link HitchControl}).
 *
 * <p>It is never saved ({@link #shouldBeSaved()} is false), cannot be picked and ignores all damage.
 */
public final class GripAnchorEntity extends Entity {

    public GripAnchorEntity(EntityType<?> type, Level level) {
        super(type, level);
        // noPhysics keeps blocks from pushing the anchor out; HitchControl places it with setPos
        // every tick instead.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Creates an anchor at {@code pos} and adds it to {@code level}. */
    public static GripAnchorEntity spawn(ServerLevel level, Vec3 pos) {
        GripAnchorEntity anchor = new GripAnchorEntity(AwakenedEntities.GRIP_ANCHOR.get(), level);
        anchor.setPos(pos.x, pos.y, pos.z);
        level.addFreshEntity(anchor);
        return anchor;
    }

    /** Makes {@code rider} ride {@code seat}, forcing the mount. */
    public static void mount(LivingEntity rider, GripAnchorEntity seat) {
        // Both flags are true, the same call HitchControl.forceRide makes for a mount that is
        // ridden directly.
        rider.startRiding(seat, true, true);
    }

    /** Stops {@code rider} riding {@code seat} (only if it is riding this anchor) and discards the anchor. The rider is
     *  dismounted before the anchor is discarded. */
    public static void detach(LivingEntity rider, GripAnchorEntity seat) {
        if (seat == null) {
            return;
        }
        // Only dismount when riding this seat, so a rider already on another vehicle keeps it.
        if (rider != null && rider.getVehicle() == seat) {
            rider.stopRiding();
        }
        // The anchor is discarded even when the rider is null or riding something else.
        seat.discard();
    }

    @Override
    public boolean shouldBeSaved() {
        // Latches live only in memory, so a saved anchor would come back with nothing tending it.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    /** Keep the rider standing while gripping instead of playing the usual sitting pose. */
    @Override
    public boolean shouldRiderSit() {
        return false;
    }

    /** Never takes damage. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(ValueInput in) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {}
}
