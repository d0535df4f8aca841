/*
 * Client request to make one ability slot active, carried as a single VarInt.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: make {@code slot} the active ability slot. */
public record SetActiveSlotPayload(int slot) implements CustomPacketPayload {
    public static final Type<SetActiveSlotPayload> TYPE = new Type<>(AwId.of("set_active_slot"));
    /**
     * The index travels without a range check. A slot such as 2 takes one byte, as does any value
     * from 0 to 127.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetActiveSlotPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SetActiveSlotPayload::slot,
            SetActiveSlotPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
