/*
 * Carries an Infinity stop from the server to clients as a custom payload with a hand-written wire
 * format. write and read must keep the same field order and types: defender, melee flag, shifted
 * projectile id, stop as doubles, from as floats, then the two ticks. The from position crosses at
 * float precision, while stop keeps full double precision.
 */
package com.fensaro.awakened.content.limitless;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * Tells clients that an attack was stopped by a player's Infinity.
 *
 * @param defenderId   the player whose Infinity stopped the attack
 * @param melee        whether the stopped attack was melee
 * @param projectileId the stopped projectile, {@code -1} when there is none
 */
public record InfinityStopPayload(int defenderId, boolean melee, int projectileId,
                                  Vec3 stop, Vec3 from, int startTick, int stoppedTick)
    implements CustomPacketPayload {

    /**
     * Identifies this payload on the network; the id must stay in step with whatever is registered
     * for it.
     */
    public static final CustomPacketPayload.Type<InfinityStopPayload> TYPE =
        new CustomPacketPayload.Type<>(AwId.of("limitless_infinity_stop"));

    public static final StreamCodec<RegistryFriendlyByteBuf, InfinityStopPayload> STREAM_CODEC =
        StreamCodec.of(
            (buf, payload) -> payload.write(buf),
            InfinityStopPayload::read
        );

    private void write(final RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(this.defenderId);
        buf.writeBoolean(this.melee);
        // Shifted by one so the "no projectile" value of -1 goes out as 0. A VarInt is compact
        // only for non-negative values; a negative one always takes five bytes. read subtracts the
        // 1 again.
        buf.writeVarInt(this.projectileId + 1);
        buf.writeDouble(this.stop.x);
        buf.writeDouble(this.stop.y);
        buf.writeDouble(this.stop.z);
        // from is narrowed to float here, so clients receive it with less precision than stop.
        buf.writeFloat((float) this.from.x);
        buf.writeFloat((float) this.from.y);
        buf.writeFloat((float) this.from.z);
        // The ticks are written as fixed four-byte ints rather than VarInts.
        buf.writeInt(this.startTick);
        buf.writeInt(this.stoppedTick);
    }

    private static InfinityStopPayload read(final RegistryFriendlyByteBuf buf) {
        final int defender = buf.readVarInt();
        final boolean melee = buf.readBoolean();
        final int projectile = buf.readVarInt() - 1;
        // Java evaluates arguments left to right, so x, y and z are read in the same order write
        // put them.
        final Vec3 stop = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        final Vec3 from = new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat());
        // The two readInt calls go to startTick and then stoppedTick, following argument order.
        return new InfinityStopPayload(defender, melee, projectile, stop, from, buf.readInt(), buf.readInt());
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
