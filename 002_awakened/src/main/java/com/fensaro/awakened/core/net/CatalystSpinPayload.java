/*
 * Carries a spin result from server to client as one record: the chosen power id, the random seed
 * and the id pool the roll drew from, all sent in one packet.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: a catalyst spin landing on {@link #powerId}, rolled from {@link #poolIds} with {@link #seed}.
 */
public record CatalystSpinPayload(String powerId, long seed, List<String> poolIds) implements CustomPacketPayload {
    public static final Type<CatalystSpinPayload> TYPE = new Type<>(AwId.of("catalyst_spin"));

    /** Total spin length in ticks. */
    public static final int SPIN_TICKS = 92;

    /**
     * Writes powerId, seed, then poolIds and reads them back in that order into the canonical
     * constructor, so reordering these pairs changes the wire format on both sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CatalystSpinPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8,
        CatalystSpinPayload::powerId,
        ByteBufCodecs.VAR_LONG,
        CatalystSpinPayload::seed,
        ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()),
        CatalystSpinPayload::poolIds,
        CatalystSpinPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
