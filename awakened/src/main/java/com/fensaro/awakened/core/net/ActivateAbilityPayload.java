/*
 * Carries a single ability slot index from client to server. The slot is encoded as one varint,
 * and the record's registry id serves as its type.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: activate the ability in {@code slot}. */
public record ActivateAbilityPayload(int slot) implements CustomPacketPayload {
    public static final Type<ActivateAbilityPayload> TYPE = new Type<>(AwId.of("activate_ability"));
    /**
     * The varint keeps small slot numbers to one byte; any int decodes as-is, negatives included,
     * so the receiver must check the range.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ActivateAbilityPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ActivateAbilityPayload::slot,
            ActivateAbilityPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
