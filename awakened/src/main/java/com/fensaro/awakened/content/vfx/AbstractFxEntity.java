package com.fensaro.awakened.content.vfx;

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
 * Base for purely cosmetic display entities such as {@link BlockFxEntity}. They have no physics
 * or gravity, are never saved or hurt, and are discarded on the server once {@code lifetime}
 * ticks have passed. The spawn data carries the lifetime plus whatever the subclass adds.
 */
public abstract class AbstractFxEntity extends Entity implements IEntityWithComplexSpawn {

    /** How many ticks to live before despawning on the server. */
    protected int lifetime = 20;

    protected AbstractFxEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Position changes come only from explicit setPos calls in subclasses.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public int lifetime() { return lifetime; }

    @Override
    public void tick() {
        super.tick();
        // Only the server discards the entity. A lifetime of 0 or less discards it on the first
        // tick, and a lifetime of 20 on the tick where tickCount reaches 20.
        if (!level().isClientSide() && tickCount >= lifetime) {
            discard();
        }
    }

    /**
     * Never written to chunk saves, so none of these survive a reload.
     */
    @Override public boolean shouldBeSaved() { return false; }
    /**
     * Final and always false, so no subclass can make these entities take damage.
     */
    @Override public final boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public final void writeSpawnData(RegistryFriendlyByteBuf buf) {
        // The lifetime is written before the subclass fields, and readSpawnData reads in the same
        // order.
        buf.writeVarInt(lifetime);
        writeExtraSpawnData(buf);
    }

    @Override
    public final void readSpawnData(RegistryFriendlyByteBuf buf) {
        lifetime = buf.readVarInt();
        readExtraSpawnData(buf);
    }

    protected abstract void writeExtraSpawnData(RegistryFriendlyByteBuf buf);
    protected abstract void readExtraSpawnData(RegistryFriendlyByteBuf buf);

    /** Ephemeral visuals have nothing worth persisting across a save/load. */
    @Override protected void readAdditionalSaveData(ValueInput in) {}
    @Override protected void addAdditionalSaveData(ValueOutput out) {}
}
