/*
 * Carries the player's answer to a Catalyst spin from client to server as one boolean. The type id
 * identifies the message, and the codec writes and reads that single flag.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: the player's decision on a Catalyst spin.
 *
 * <p>{@code take} — {@code true} to accept the offered power, {@code false} to keep the current one.
 */
public record CatalystChoicePayload(boolean take) implements CustomPacketPayload {

    public static final Type<CatalystChoicePayload> TYPE = new Type<>(AwId.of("catalyst_choice"));

    /**
     * Encodes only the take flag as one boolean; decoding rebuilds the record through its
     * canonical constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CatalystChoicePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, CatalystChoicePayload::take,
            CatalystChoicePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
