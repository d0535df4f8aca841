/*
 * Inert visual prop shaped as a sphere, disc or coils that floats wherever it is placed. Radius
 * travels as synced entity data and can change after spawn. Shape, colour, alpha, lifetime and
 * height are sent once in the spawn data, so they must be set before the entity is added to the
 * level. The server discards it when its lifetime runs out; it takes no damage and is never saved.
 */
package com.fensaro.awakened.content.shadow;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

/** A throwaway visual prop (sphere, disc or coils). Inert and unsaved — it tracks a spot in
 *  the world and carries its shape parameters to the client with the spawn data. */
public final class ShadowShapeEntity extends Entity implements IEntityWithComplexSpawn {

    public enum Shape { SPHERE, DISC, COILS }

    /**
     * Synced entity data, so setRadius on the server still reaches clients after spawn. It
     * defaults to 1.0 until configure sets it.
     */
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(ShadowShapeEntity.class, EntityDataSerializers.FLOAT);

    private Shape shape = Shape.SPHERE;
    private int color = 0x8A4FFF;
    private int alpha = 150;
    /** Lifetime in ticks; 0 = live until removed. */
    private int lifetime = 0;
    /** Shape height in blocks (coils height). */
    private float height = 0.0F;

    public ShadowShapeEntity(EntityType<? extends ShadowShapeEntity> type, Level level) {
        super(type, level);
        // With no physics and no gravity, it stays at the exact position set by setPos and neither
        // collides nor falls.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Apart from radius, these values reach the client only through writeSpawnData. Configuring an
     * entity already in the world changes only the server's copy.
     */
    public void configure(Shape shape, float radius, int color, int alpha, int lifetime) {
        this.shape = shape;
        this.color = color;
        this.alpha = alpha;
        this.lifetime = lifetime;
        setRadius(radius);
    }

    /** Set the shape height. Sent with the spawn data, so call before adding to the world. */
    public void setHeight(float h) { this.height = h; }
    public float height() { return height; }

    public void setRadius(float radius) { this.entityData.set(RADIUS, radius); }
    public float radius() { return this.entityData.get(RADIUS); }

    public Shape shape() { return shape; }
    public int color() { return color; }
    public int alpha() { return alpha; }
    public int lifetime() { return lifetime; }

    @Override
    public void tick() {
        super.tick();
        // Only the server discards the prop. A lifetime of 0 never expires, while 40 removes it
        // once tickCount reaches 40, two seconds in.
        if (!level().isClientSide() && lifetime > 0 && tickCount >= lifetime) discard();
    }

    // Immune to damage.
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(RADIUS, 1.0F);
    }
    /**
     * Because saving is off and the read and write hooks are empty, a prop does not return after
     * its level reloads.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void readAdditionalSaveData(ValueInput in) {}
    @Override protected void addAdditionalSaveData(ValueOutput out) {}

    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buf) {
        // The field order and encodings here must match readSpawnData exactly. The shape travels
        // as its enum ordinal, so both sides rely on the same Shape order.
        buf.writeVarInt(shape.ordinal());
        buf.writeInt(color);
        buf.writeVarInt(alpha);
        buf.writeVarInt(lifetime);
        buf.writeFloat(height);
    }

    @Override
    public void readSpawnData(RegistryFriendlyByteBuf buf) {
        this.shape = Shape.values()[buf.readVarInt()];
        this.color = buf.readInt();
        this.alpha = buf.readVarInt();
        this.lifetime = buf.readVarInt();
        this.height = buf.readFloat();
    }
}
