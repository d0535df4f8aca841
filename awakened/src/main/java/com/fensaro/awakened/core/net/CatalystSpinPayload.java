/*
 * Describes a Catalyst roll for the client to animate: the rolled power id, a seed, the pool of
 * ids the reel runs over, and the player's current power. Whether currentId is empty decides if a
 * take-or-keep choice follows the spin. The codec writes the four fields in declaration order and
 * rebuilds the record from them.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: drives the Catalyst roll's reel over {@code poolIds}. A non-empty {@code currentId} means the player is
 * offered a choice between the rolled power and their current one.
 */
public record CatalystSpinPayload(String powerId, long seed, List<String> poolIds, String currentId) implements CustomPacketPayload {

    public static final Type<CatalystSpinPayload> TYPE = new Type<>(AwId.of("catalyst_spin"));

    /** Whether the spin ends in a take-or-keep choice. */
    public boolean offersChoice() {
        // currentId must be non-null here; an empty string is the only way to say no choice is
        // offered.
        return !currentId.isEmpty();
    }

    /** Ticks the reel runs for. */
    public static final int SPIN_TICKS = 92;

    /**
     * The seed goes as a variable-length long, and the pool as a length-prefixed list of UTF-8
     * strings.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CatalystSpinPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, CatalystSpinPayload::powerId,
            ByteBufCodecs.VAR_LONG, CatalystSpinPayload::seed,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), CatalystSpinPayload::poolIds,
            ByteBufCodecs.STRING_UTF8, CatalystSpinPayload::currentId,
            CatalystSpinPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
