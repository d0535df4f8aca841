/*
 * Carries one possession action code from client to server. PossessControl.action runs 0 as
 * attack, 1 as stop and 2 as cycle, and ignores any other number.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: a possession action — 0 attack, 1 stop, 2 cycle target. */
public record PossessActionPayload(int action) implements CustomPacketPayload {
    public static final Type<PossessActionPayload> TYPE = new Type<>(AwId.of("possess_action"));
    /**
     * A varint holding the raw code; decoding accepts any int, and unknown codes fall to the
     * handler's empty default branch.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PossessActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PossessActionPayload::action,
            PossessActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
