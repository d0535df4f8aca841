/*
 * Holds one domain's fixed parameters (centre, radius, yaw, seed, caster id and cast game time),
 * which are set on the server and sent once in the spawn data. The crack age is the only synced
 * field that can change later. All ages are measured from castTick against the level's game time.
 * viewUp, zoneUp, radiusAt and checkDespawn each compare an age against crackAt using fixed
 * offsets. crackNow can only move the crack earlier. checkDespawn, which tick does not call,
 * discards the anchor on the server shortly after the view and zone have ended.
 */
package com.fensaro.awakened.content.limitless.domain;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.vfx.AbstractFxEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The domain's anchor in the world: its centre, radius, facing, seed and caster, plus the synced
 * age at which the domain cracks.
 */
public final class VoidAnchorEntity extends AbstractFxEntity {
    /** Age in ticks at which the domain cracks, or {@link #OPEN} while it has not. */
    private static final EntityDataAccessor<Integer> DATA_CRACK = SynchedEntityData.defineId(VoidAnchorEntity.class,
            EntityDataSerializers.INT);

    /** "No crack": far beyond any real age. */
    public static final int OPEN = 1 << 20;

    /**
     * Game time truncated to int. since and crackNow truncate the same way, so their differences
     * stay consistent.
     */
    private int castTick;

    /** Sent with the spawn data. */
    private float radius;
    private float yaw;
    /**
     * Drawn from the level's random number generator at spawn and sent to clients, so both sides
     * hold the same value.
     */
    private long seed;

    /** Entity id of the caster, or -1. */
    private int casterId = -1;

    public VoidAnchorEntity(EntityType<? extends VoidAnchorEntity> type, Level level) {
        super(type, level);
    }

    /** Creates an anchor at {@code centre} and adds it to the level. */
    public static VoidAnchorEntity spawn(ServerLevel level, Vec3 centre, double radius, float yaw,
            int casterId) {
        VoidAnchorEntity anchor = new VoidAnchorEntity(AwakenedEntities.LIMITLESS_VOID_ANCHOR.get(),
                level);
        anchor.setPos(centre.x, centre.y, centre.z);
        anchor.castTick = (int) level.getGameTime();
        anchor.radius = (float) radius;
        anchor.yaw = yaw;
        anchor.seed = level.random.nextLong();
        anchor.casterId = casterId;
        // The fields are filled in before addFreshEntity because writeExtraSpawnData reads them to
        // build what clients receive.
        level.addFreshEntity(anchor);
        return anchor;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starting at OPEN means every crack-based check sees a crack far in the future until
        // crackNow is called.
        builder.define(DATA_CRACK, OPEN);
    }

    /** Interpolated age in ticks since the cast. */
    public float since(float partialTick) {
        // Example: cast at game time 1000, now 1010, partialTick 0.5 gives an age of 10.5.
        return (int) level().getGameTime() - castTick + partialTick;
    }

    public int castTick() {
        return castTick;
    }

    public int crackAt() {
        return entityData.get(DATA_CRACK);
    }

    /**
     * Marks the domain as cracking at the current age, but never earlier than age 30, and never
     * later than an already set crack.
     */
    public void crackNow() {
        // Example: called at age 12, at becomes 30. If a crack is already set at 25, then 30 is
        // not below it and nothing changes.
        int at = Math.max((int) level().getGameTime() - castTick,
                30);
        if (at < crackAt()) {
            entityData.set(DATA_CRACK, at);
        }
    }

    public float radius() {
        return radius;
    }

    /** The shell radius at age {@code t}. */
    public float radiusAt(float t) {
        // Scales the base radius by VoidTimings.shell, evaluated at lookAge(t) with a point 20
        // ticks before the crack. While uncracked, that point stays near OPEN.
        return radius * VoidTimings.shell(VoidTimings.lookAge(t), crackAt() - 20);
    }

    public float yaw() {
        return yaw;
    }

    /** Unit vector along the caster's facing at cast time. */
    public Vec3 forward() {
        double r = Math.toRadians(yaw);
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0), matching Minecraft's convention that
        // yaw 0 faces +z.
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    public long seed() {
        return seed;
    }

    public int casterId() {
        return casterId;
    }

    /** Whether the domain view is shown at age {@code t}. */
    public boolean viewUp(float t) {
        // Example: with a crack at 100, the zone is up for ages 0 to 123 and the view for ages 20
        // to 123.
        return t >= 20.0F
                && t < crackAt() + 24;
    }

    /** Whether the domain zone is active at age {@code t}. */
    public boolean zoneUp(float t) {
        return t >= 0 && t < crackAt() + 24;
    }

    @Override
    public void tick() {
        // Only the base tick runs, so the anchor never moves on its own.
        baseTick();
    }

    public boolean isAlwaysTicking() {
        return true;
    }

    /** Server-side: discards the anchor once it is well past its crack. */
    public void checkDespawn() {
        // The anchor is discarded once its age passes crackAt + 38. While crackAt is OPEN, that is
        // effectively never.
        if (!level().isClientSide() && since(0) > crackAt() + 36 + 2) {
            discard();
        }
    }

    @Override
    protected void writeExtraSpawnData(RegistryFriendlyByteBuf buf) {
        buf.writeInt(castTick);
        buf.writeFloat(radius);
        buf.writeFloat(yaw);
        buf.writeLong(seed);
        buf.writeVarInt(casterId);
    }

    @Override
    protected void readExtraSpawnData(RegistryFriendlyByteBuf buf) {
        // Must read the same types in the same order as writeExtraSpawnData; any mismatch shifts
        // every later field.
        castTick = buf.readInt();
        radius = buf.readFloat();
        yaw = buf.readFloat();
        seed = buf.readLong();
        casterId = buf.readVarInt();
    }
}
