package com.fensaro.awakened.content.ruin;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Per-entity Ruin stacks: the count, who applied them and when, and the last pulse for viewers to show.
 * Sent over the network with {@link #STREAM_CODEC}.
 */
public record RuinDecay(
        int stacks,
        @Nullable UUID applier,
        long lastApplyTick,
        /** Where the last pulse came from, as an offset in the affected body's yaw frame. */
        float originX,
        float originY,
        float originZ,
        /** Increments on every pulse. */
        int pulseSeq,
        byte pulseKind,
        long pulseTick,
        int pulseAmount) {

    /** No pulse. */
    public static final byte PULSE_NONE = 0;
    /** Stacks were added. */
    public static final byte PULSE_ADD = 1;
    /** Stacks were paid out. */
    public static final byte PULSE_PAYOUT = 2;
    /** Decay ran out. */
    public static final byte PULSE_EXPIRE = 3;
    /** Stacks were cleared. */
    public static final byte PULSE_CLEAR = 4;

    /**
     * Zero stacks, no applier and no pulse.
     */
    public static final RuinDecay NONE = new RuinDecay(0, null, 0L, 0f, 0f, 0f, 0, PULSE_NONE, 0L, 0);

    /**
     * The writer and reader must keep the same field order. The applier goes as a presence flag
     * followed by the UUID.
     */
    public static final StreamCodec<FriendlyByteBuf, RuinDecay> STREAM_CODEC = StreamCodec.of(
            (buf, d) -> {
                buf.writeVarInt(d.stacks);
                buf.writeBoolean(d.applier != null);
                if (d.applier != null) {
                    buf.writeUUID(d.applier);
                }
                buf.writeVarLong(d.lastApplyTick);
                buf.writeFloat(d.originX);
                buf.writeFloat(d.originY);
                buf.writeFloat(d.originZ);
                buf.writeVarInt(d.pulseSeq);
                buf.writeByte(d.pulseKind);
                buf.writeVarLong(d.pulseTick);
                buf.writeVarInt(d.pulseAmount);
            },
            buf -> new RuinDecay(
                    buf.readVarInt(),
                    buf.readBoolean() ? buf.readUUID() : null,
                    buf.readVarLong(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readVarInt(),
                    buf.readByte(),
                    buf.readVarLong(),
                    buf.readVarInt()));

    /** Whether any stacks remain. */
    public boolean active() {
        return stacks > 0;
    }

    public long expiresAt() {
        // Stacks expire 160 ticks (8 seconds at 20 ticks a second) after the last apply.
        return lastApplyTick + 160L;
    }

    /** Whether the viewer applied these stacks. */
    public boolean appliedBy(Player viewer) {
        // False when there is no applier.
        return applier != null && applier.equals(viewer.getUUID());
    }

    /** The escalation stage: 0 without stacks, then 1 from 1, 2 from 5, 3 from 10 and 4 from 20 stacks. */
    public int stage() {
        // These thresholds match RuinCues.DEEPER_AT. Keep them in step.
        if (stacks >= 20) {
            return 4;
        }
        if (stacks >= 10) {
            return 3;
        }
        if (stacks >= 5) {
            return 2;
        }
        return stacks >= 1 ? 1 : 0;
    }

    /** The pulse origin as a body-frame offset. */
    public Vec3 origin() {
        return new Vec3(originX, originY, originZ);
    }

    /** The pulse origin in the world, from the body's current position and the given body yaw. */
    public Vec3 originWorld(Entity body, float bodyYawDeg) {
        // Uses the body's current position, so the origin follows the body as it moves.
        return body.position().add(fromBodyFrame(origin(), bodyYawDeg));
    }

    /** World offset → body frame for the given body yaw. */
    public static Vec3 toBodyFrame(Vec3 offset, float bodyYawDeg) {
        double r = Math.toRadians(bodyYawDeg);
        double cos = Math.cos(r);
        double sin = Math.sin(r);
        // The inverse of fromBodyFrame for the same yaw. For example, at yaw 90 the world offset
        // (1, 0, 0) becomes (0, 0, -1).
        return new Vec3(offset.x * cos + offset.z * sin, offset.y, -offset.x * sin + offset.z * cos);
    }

    /** Body frame → world offset from the same body yaw. */
    public static Vec3 fromBodyFrame(Vec3 local, float bodyYawDeg) {
        double r = Math.toRadians(bodyYawDeg);
        double cos = Math.cos(r);
        double sin = Math.sin(r);
        // At yaw 90, (0, 0, -1) maps back to (1, 0, 0).
        return new Vec3(local.x * cos - local.z * sin, local.y, local.x * sin + local.z * cos);
    }

    RuinDecay withPulse(byte kind, long tick, int amount) {
        // Bumping pulseSeq lets viewers tell a new pulse from one with the same kind and tick.
        return new RuinDecay(stacks, applier, lastApplyTick, originX, originY, originZ, pulseSeq + 1, kind, tick,
                amount);
    }

    RuinDecay withStacks(int next) {
        // Leaves the pulse fields, pulseSeq and lastApplyTick as they are, so this neither signals
        // a pulse nor moves the expiry.
        return new RuinDecay(next, applier, lastApplyTick, originX, originY, originZ, pulseSeq, pulseKind, pulseTick,
                pulseAmount);
    }
}
