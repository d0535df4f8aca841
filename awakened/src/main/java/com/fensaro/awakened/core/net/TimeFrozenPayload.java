/*
 * Carries one boolean saying whether the local player is frozen, encoded as a single byte through
 * a composite codec.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Carries the "local player is frozen" flag. */
public record TimeFrozenPayload(boolean frozen) implements CustomPacketPayload {

    public static final Type<TimeFrozenPayload> TYPE = new Type<>(AwId.of("time_frozen"));

    /**
     * One BOOL component. A later packet carrying false is what clears the flag.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TimeFrozenPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, TimeFrozenPayload::frozen,
                    TimeFrozenPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
