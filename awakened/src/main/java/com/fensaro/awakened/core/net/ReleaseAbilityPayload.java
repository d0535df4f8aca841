/*
 * Tells the server the activate key was let go for the ability in one slot, carried as a single
 * VarInt.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client → server: the activate key was released for the ability in {@code slot}. */
public record ReleaseAbilityPayload(int slot) implements CustomPacketPayload {
    public static final Type<ReleaseAbilityPayload> TYPE = new Type<>(AwId.of("release_ability"));
    /**
     * A slot index such as 3 encodes in one byte. The codec does no range check on the index.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ReleaseAbilityPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ReleaseAbilityPayload::slot,
            ReleaseAbilityPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
