/*
 * Wraps a single flag, equip, as a custom packet payload under the equip_belt id. The codec turns
 * it into a one-byte boolean and back.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record EquipBeltPayload(boolean equip) implements CustomPacketPayload {
    public static final Type<EquipBeltPayload> TYPE = new Type<>(AwId.of("equip_belt"));
    /**
     * composite pairs the BOOL codec with the accessor for writing and the canonical constructor
     * for reading. Any component added to the record needs its own codec and accessor pair added
     * here, in the same order on both sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EquipBeltPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, EquipBeltPayload::equip, EquipBeltPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
