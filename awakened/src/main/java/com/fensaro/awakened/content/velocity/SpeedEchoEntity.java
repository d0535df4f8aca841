package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.content.vfx.AbstractFxEntity;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Velocity's afterimage of a player. It carries the owner, pose, velocity, gear and colour at
 * spawn time in its spawn data so the client can render it.
 */
public final class SpeedEchoEntity extends AbstractFxEntity {
    /** Owner player UUID — the renderer looks up their skin by this. */
    private UUID playerId = new UUID(0L, 0L);
    /** Body yaw in degrees. */
    private float yawDeg;
    private float limbPhase;
    /** Limb swing amount at spawn. */
    private float limbAmount;
    /** Player velocity at spawn time. */
    private float velX, velY, velZ;
    /** Player's Gear level at spawn. */
    private int gear;
    /** Owner's colour as {@code DyeColor#getId()}, so the afterimage carries their colour. */
    private int colorId = VelocityPalette.DEFAULT_DYE.getId();

    public SpeedEchoEntity(EntityType<? extends SpeedEchoEntity> type, Level level) {
        super(type, level);
    }

    /** Populate every renderer knob and the lifetime. */
    public void configure(UUID playerId, float yawDeg, float limbPhase, float limbAmount, Vec3 velocity, int gear, int colorId, int lifetime) {
        // A null owner falls back to the same value the field starts with, so writeUUID always has
        // a UUID to send.
        this.playerId = playerId != null ? playerId : new UUID(0L, 0L);
        this.yawDeg = yawDeg;
        this.limbPhase = limbPhase;
        this.limbAmount = limbAmount;
        // Velocity is narrowed to float to match the float fields sent in spawn data.
        this.velX = (float) velocity.x;
        this.velY = (float) velocity.y;
        this.velZ = (float) velocity.z;
        this.gear = gear;
        this.colorId = colorId;
        this.lifetime = lifetime;
    }

    public UUID playerId() { return playerId; }
    public float yawDeg() { return yawDeg; }
    public float limbPhase() { return limbPhase; }
    public float limbAmount() { return limbAmount; }
    /**
     * A new Vec3 is built from the stored floats on each call.
     */
    public Vec3 velocity() { return new Vec3(velX, velY, velZ); }
    public int gear() { return gear; }
    public int colorId() { return colorId; }

    @Override
    protected void writeExtraSpawnData(RegistryFriendlyByteBuf buf) {
        // The write order must match readExtraSpawnData field for field. Reordering either side
        // misreads every value after the change.
        buf.writeUUID(playerId);
        buf.writeFloat(yawDeg);
        buf.writeFloat(limbPhase);
        buf.writeFloat(limbAmount);
        buf.writeFloat(velX);
        buf.writeFloat(velY);
        buf.writeFloat(velZ);
        // As VarInts, values 0 to 127 such as gear and dye ids take one byte.
        buf.writeVarInt(gear);
        buf.writeVarInt(colorId);
    }

    @Override
    protected void readExtraSpawnData(RegistryFriendlyByteBuf buf) {
        this.playerId = buf.readUUID();
        this.yawDeg = buf.readFloat();
        this.limbPhase = buf.readFloat();
        this.limbAmount = buf.readFloat();
        this.velX = buf.readFloat();
        this.velY = buf.readFloat();
        this.velZ = buf.readFloat();
        this.gear = buf.readVarInt();
        this.colorId = buf.readVarInt();
    }
}
