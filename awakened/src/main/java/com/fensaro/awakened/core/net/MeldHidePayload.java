/*
 * Tells the receiver whether an entity, named by its network id, is hidden by a meld, under the
 * meld_hide id. The codec writes a VarInt id and then a one-byte boolean.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Whether the given entity is hidden by a meld. */
public record MeldHidePayload(int entityId, boolean hidden) implements CustomPacketPayload {
    public static final Type<MeldHidePayload> TYPE = new Type<>(AwId.of("meld_hide"));
    /**
     * Fields are encoded in declaration order: a VarInt entityId, then hidden. An entity id under
     * 128 plus the flag fits in two bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MeldHidePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MeldHidePayload::entityId,
            ByteBufCodecs.BOOL, MeldHidePayload::hidden, MeldHidePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
