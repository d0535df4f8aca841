/*
 * Toggles one of three screen effects, chosen by the kind code, with an on/off flag. The constants
 * give the kind codes, and the factories pair each kind with its flag. The codec writes the kind
 * as a VarInt followed by the flag.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Turns a Velocity screen effect of the given {@code kind} on or off; {@link #BOOM} is only ever
 * sent as on. */
public record VelocityScreenFxPayload(int kind, boolean on) implements CustomPacketPayload {

    /**
     * The kind codes are 0, 1 and 2. The codec does not restrict kind, so any int round-trips.
     */
    public static final int TIMELESS = 0;
    public static final int TUNNEL = 1;
    public static final int BOOM = 2;

    public static final Type<VelocityScreenFxPayload> TYPE = new Type<>(AwId.of("velocity_screen_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VelocityScreenFxPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, VelocityScreenFxPayload::kind,
                    ByteBufCodecs.BOOL, VelocityScreenFxPayload::on,
                    VelocityScreenFxPayload::new);

    /**
     * Each named factory fixes the kind so callers only choose on or off. For example,
     * tunnel(false) builds kind 1 with on false.
     */
    public static VelocityScreenFxPayload timeless(boolean on) {
        return new VelocityScreenFxPayload(TIMELESS, on);
    }

    public static VelocityScreenFxPayload tunnel(boolean on) {
        return new VelocityScreenFxPayload(TUNNEL, on);
    }

    /**
     * Takes no argument and always sets on to true, so no off packet for BOOM is built through
     * these factories.
     */
    public static VelocityScreenFxPayload boom() {
        return new VelocityScreenFxPayload(BOOM, true);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
