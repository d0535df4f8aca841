/*
 * Spawned by launch with all flight parameters set before the entity joins the level, so the spawn
 * data carries them to clients; afterwards the gone age is the only synced field. Its position
 * comes from the game clock minus releaseTick, passed through PurpleStrength.centre, rather than
 * being integrated from velocity. On the server, each tick moves the entity to that centre and
 * voices the flight until gone. It then plays the end voice once and voices the aftermath on every
 * later tick.
 */
package com.fensaro.awakened.content.limitless.purple;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.limitless.LimitlessBufs;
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
 * An in-flight Hollow Purple sphere. Its position follows the shared flight model in
 * {@link PurpleStrength#centre}; the server voices the flight, the moment it is gone, and the
 * aftermath.
 */
public final class PurpleSphereEntity extends AbstractFxEntity {
    /** Age at which the flight ends; synced so it can be cut short. */
    private static final EntityDataAccessor<Integer> DATA_GONE = SynchedEntityData.defineId(PurpleSphereEntity.class, EntityDataSerializers.INT);
    /**
     * 40 erased cells fill the grind from 0 to 1.
     */
    private static final float GRIND_FULL = 40.0F;
    /**
     * Grind is multiplied by this on each flight tick, so without new erasures it falls to 0.8ⁿ
     * after n ticks.
     */
    private static final float GRIND_DECAY = 0.8F;

    /**
     * Stays −1 until spawn sets it, or until spawn data is read on the client.
     */
    private int casterId = -1;
    /**
     * Tick the sphere launched on; age counts from it.
     */
    private int releaseTick;
    /**
     * Tick the charge began on; motion counts from it.
     */
    private int chargeStart;
    /** Launch point where the hands merge. */
    private Vec3 merge = Vec3.ZERO;
    /** Flight direction. */
    private Vec3 fwd = new Vec3(0, 0, 1);
    private long seed;
    private PurpleStrength strength = PurpleStrength.NORMAL;
    /** Set once the {@link #gone()} age has passed and the end sound has played. */
    private boolean quiet;
    /** Grind intensity (0..1): rises with cells erased, decays each tick. */
    private float grind;

    public PurpleSphereEntity(EntityType<? extends PurpleSphereEntity> type, Level level) {
        super(type, level);
    }

    public static PurpleSphereEntity spawn(ServerLevel level, int casterId, int chargeStart,
            int releaseTick, Vec3 merge, Vec3 fwd, long seed, PurpleStrength strength) {
        var entity = new PurpleSphereEntity(AwakenedEntities.LIMITLESS_PURPLE_SPHERE.get(), level);
        // Starts at the merge point; tick moves the entity onto the flight path from then on.
        entity.setPos(merge.x, merge.y, merge.z);
        // Set before the entity is added, so the spawn data carries it.
        entity.casterId = casterId;
        entity.chargeStart = chargeStart;
        entity.releaseTick = releaseTick;
        entity.merge = merge;
        entity.fwd = fwd;
        entity.seed = seed;
        entity.strength = strength;
        // Lifetime covers the flight, the aftermath and a short margin.
        entity.entityData.set(DATA_GONE, strength.gone());
        // gone − 50 is the number of flight ticks, because age is 50 at release. Example for
        // NORMAL: afterLife is 86, so the lifetime is the flight ticks + 86 + 5.
        entity.lifetime = strength.gone() - 50 + strength.afterLife() + 5;
        level.addFreshEntity(entity);
        return entity;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Placeholder until spawn overwrites it with the shot's own gone age before the entity is
        // added.
        builder.define(DATA_GONE, PurpleStrength.NORMAL.gone());
    }

    public int casterId() {
        return casterId;
    }

    public int releaseTick() {
        return releaseTick;
    }

    public Vec3 merge() {
        return merge;
    }

    public Vec3 fwd() {
        return fwd;
    }

    public long seed() {
        return seed;
    }

    public PurpleStrength strength() {
        return strength;
    }

    /** Age at which the flight ends. */
    public int gone() {
        return entityData.get(DATA_GONE);
    }

    /** Ticks since the charge started, at a render-interpolated tick. */
    public float motion(float partialTick) {
        // Counts from the charge start rather than the release, so it includes the held ticks.
        return (int) level().getGameTime() - chargeStart + partialTick;
    }

    /** Cast age: 50 at release plus ticks since, at a render-interpolated tick. */
    public float age(float partialTick) {
        // Pins age 50 to the release tick however long the charge was held. Example: 7 ticks after
        // release, age is 57.
        return 50 + ((int) level().getGameTime() - releaseTick) + partialTick;
    }

    /** Sphere centre at a render-interpolated tick ({@link PurpleStrength#centre}). */
    public Vec3 centre(float partialTick) {
        // Reads the synced gone, so a value set by cutShort also reaches the flight formula on
        // clients.
        return strength.centre(merge, fwd, age(partialTick), gone());
    }

    /** Ends the flight early at the current age (never before 50); server side only. */
    public void cutShort() {
        int age = (int) age(0);
        // It can only shorten the flight (age < gone), and never to before release, since the
        // floor is 50.
        if (!level().isClientSide() && age < gone()) entityData.set(DATA_GONE, Math.max(50, age));
    }

    /** Raises the grind level by the number of cells erased. */
    void erased(int cells) {
        // Example: 10 cells add 0.25; the total is capped at 1.
        grind = Math.min(1f, grind + cells / GRIND_FULL);
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel level) {
            var centre = centre(0f);
            // Snapped to the computed centre every server tick rather than moved by velocity.
            setPos(centre.x, centre.y, centre.z);
            int age = (int) age(0f);
            if (age < gone()) {
                // Share of the flight covered (0..1).
                float flown = (float) (age - 50) / Math.max(1, gone() - 50);
                PurpleVoices.flying(this, flown, grind, tickCount);
                // Decay happens only during flight; after gone, grind is no longer read here.
                grind *= GRIND_DECAY;
                return;
            }
            if (!quiet) { //the flight ended
                // quiet makes the end voice play only once, even though every later tick reaches
                // this point.
                quiet = true;
                PurpleVoices.gone(level, this);
            }
            // Receives the ticks since gone, starting at 0.
            PurpleVoices.after(level, this, age - gone());
            return;
        }
    }

    @Override
    protected void writeExtraSpawnData(RegistryFriendlyByteBuf buf) {
        // The write order must match readExtraSpawnData field for field.
        buf.writeVarInt(casterId);
        buf.writeInt(releaseTick);
        buf.writeInt(chargeStart);
        LimitlessBufs.writeVec(buf, merge);
        LimitlessBufs.writeVec(buf, fwd);
        buf.writeLong(seed);
        buf.writeVarInt(strength.tier());
    }

    @Override
    protected void readExtraSpawnData(RegistryFriendlyByteBuf buf) {
        casterId = buf.readVarInt();
        releaseTick = buf.readInt();
        chargeStart = buf.readInt();
        merge = LimitlessBufs.readVec(buf);
        fwd = LimitlessBufs.readVec(buf);
        seed = buf.readLong();
        // Maps the tier back through of, so any tier other than 1 becomes NORMAL.
        strength = PurpleStrength.of(buf.readVarInt());
    }
}
