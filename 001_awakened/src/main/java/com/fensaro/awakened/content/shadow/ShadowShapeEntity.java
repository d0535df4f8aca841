/*
 * An entity that only draws a shadow shape. It has no physics or gravity and refuses all damage.
 * Given a positive lifetime, it removes itself on the server once that many ticks have passed.
 * Shape, color, alpha, lifetime and height are written once into the spawn packet. The radius is
 * synched entity data, so it can still change after spawn. Callers configure the entity and set
 * its height before adding it to the level.
 */
package com.fensaro.awakened.content.shadow;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

/**
 * A sized, colored shape for Shadow effects. Shape, color, alpha, lifetime and
 * height travel in the spawn data; the radius is synched entity data.
 * Callers set the look via {@link #configure}.
 */
public final class ShadowShapeEntity extends Entity implements IEntityWithComplexSpawn {

    /**
     * Spawn data sends the ordinal, so reordering these constants changes what clients decode.
     */
    public enum Shape {
        SPHERE, DISC, COILS
    }

    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(ShadowShapeEntity.class, EntityDataSerializers.FLOAT);

    private Shape shape = Shape.SPHERE;
    private int color = 0x8A4FFF;
    private int alpha = 150;
    /** Ticks before self-discard; 0 = immortal (discarded explicitly). */
    private int lifetime = 0;
    private float height = 0f;

    public ShadowShapeEntity(EntityType<? extends ShadowShapeEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Sets every look value except height. All but the radius travel only in the spawn packet, so
     * call this before the entity is added to the level.
     */
    public void configure(Shape shape, float radius, int color, int alpha, int lifetime) {
        this.shape = shape;
        this.color = color;
        this.alpha = alpha;
        this.lifetime = lifetime;
        setRadius(radius);
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float height() {
        return height;
    }

    public void setRadius(float radius) {
        this.entityData.set(RADIUS, radius);
    }

    public float radius() {
        return this.entityData.get(RADIUS);
    }

    public Shape shape() {
        return shape;
    }

    public int color() {
        return color;
    }

    public int alpha() {
        return alpha;
    }

    public int lifetime() {
        return lifetime;
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server discards. The check uses >=, so a lifetime of 40 removes the entity on
        // the tick its count reaches 40.
        if (!level().isClientSide() && lifetime > 0 && tickCount >= lifetime) {
            discard();
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Returning false turns every damage source into a no-op.
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(RADIUS, 1.0F);
    }

    /**
     * A throwaway prop is never saved: reloaded from disk, it would come back with the default look
     * and a lifetime of 0, and linger forever.
     */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /**
     * Nothing is saved or loaded, so the look fields fall back to their defaults if the entity is
     * reloaded from disk.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buf) {
        // The order must match readSpawnData exactly. Color is sent as a full int, height as a
        // float, and the rest as var-ints.
        buf.writeVarInt(shape.ordinal());
        buf.writeInt(color);
        buf.writeVarInt(alpha);
        buf.writeVarInt(lifetime);
        buf.writeFloat(height);
    }

    @Override
    public void readSpawnData(RegistryFriendlyByteBuf buf) {
        shape = Shape.values()[buf.readVarInt()];
        color = buf.readInt();
        alpha = buf.readVarInt();
        lifetime = buf.readVarInt();
        height = buf.readFloat();
    }
}
