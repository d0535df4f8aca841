package com.fensaro.awakened.content.teleporter;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

/**
 * A short-lived, invulnerable, intangible afterimage left where a teleporting player departed.
 * The player id, yaw and lifetime travel to the client in the spawn packet; the server discards
 * the entity once its lifetime has elapsed.
 */
public final class AfterimageEntity extends Entity implements IEntityWithComplexSpawn {
    /**
     * Never null: configure maps a null id to this same value, so writeSpawnData always has a UUID
     * to write.
     */
    private UUID playerId = new UUID(0L, 0L);
    private float yawDeg;
    /**
     * Default of 14 ticks matches TeleFx.GHOST_TICKS. Nothing is saved, so a reloaded afterimage
     * falls back to these defaults.
     */
    private int lifetime = 14;

    public AfterimageEntity(EntityType<? extends AfterimageEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity keep the afterimage exactly where it was placed.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Server-side: point the ghost at the wearer and set how long it lingers. */
    public void configure(UUID playerId, float yawDeg, int lifetime) {
        this.playerId = playerId == null ? new UUID(0L, 0L) : playerId;
        this.yawDeg = yawDeg;
        this.lifetime = lifetime;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    // Spawn data, readable on both sides.
    public UUID playerId() { return playerId; }
    public float yawDeg() { return yawDeg; }
    public int lifetime() { return lifetime; }

    @Override
    public void tick() {
        super.tick();
        // Only the server discards. A lifetime of zero or less removes the entity on its first
        // server tick.
        if (!this.level().isClientSide() && this.tickCount >= this.lifetime) {
            this.discard();
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false; // a decoy cannot be harmed
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {}

    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buf) {
        // The field order here must match readSpawnData exactly: UUID, float, then varint.
        buf.writeUUID(this.playerId);
        buf.writeFloat(this.yawDeg);
        buf.writeVarInt(this.lifetime);
    }

    @Override
    public void readSpawnData(RegistryFriendlyByteBuf buf) {
        this.playerId = buf.readUUID();
        this.yawDeg = buf.readFloat();
        this.lifetime = buf.readVarInt();
    }
}
