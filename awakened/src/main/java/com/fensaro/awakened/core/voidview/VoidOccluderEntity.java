/*
 * An effect entity whose only state of its own is a sphere radius, which is shipped to clients
 * once as part of the spawn data.
 */
package com.fensaro.awakened.core.voidview;

import com.fensaro.awakened.content.vfx.AbstractFxEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * An effect entity carrying a {@code radius}. The radius is sent along in the spawn
 * packet itself ({@link AbstractFxEntity#writeExtraSpawnData}/{@code readExtraSpawnData}),
 * so the client has it from the first frame. It never expires by age and renders at
 * any distance.
 */
public final class VoidOccluderEntity extends AbstractFxEntity {
    /**
     * Stays at 1 until setRadius is called, or until the spawn data is read on the client.
     */
    private float radius = 1f;

    public VoidOccluderEntity(EntityType<? extends VoidOccluderEntity> type, Level level) {
        super(type, level);
        this.lifetime = Integer.MAX_VALUE; // never expires by age
    }

    public float radius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return true; // rendered at any distance
    }

    @Override
    protected void writeExtraSpawnData(RegistryFriendlyByteBuf buf) {
        // Exactly one float is written here and read back in readExtraSpawnData, so the two must
        // keep the same order and width.
        buf.writeFloat(radius);
    }

    @Override
    protected void readExtraSpawnData(RegistryFriendlyByteBuf buf) {
        radius = buf.readFloat();
    }
}
