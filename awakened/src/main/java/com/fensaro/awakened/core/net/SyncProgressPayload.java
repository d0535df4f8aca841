/*
 * Mirrors the four lifetime counters of ProgressData in one packet, each written as a VarInt.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.data.ProgressData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Snapshot of the lifetime {@link ProgressData}. */
public record SyncProgressPayload(int timesAwakened, int highestMastery, int enemiesDefeated,
                                   int bossesDefeated) implements CustomPacketPayload {

    public static final Type<SyncProgressPayload> TYPE = new Type<>(AwId.of("sync_progress"));

    /**
     * The composite codec writes and reads the components in the listed order, so the order here
     * defines the wire layout. Negative values would still round-trip, but each one takes five
     * bytes as a VarInt.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncProgressPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SyncProgressPayload::timesAwakened,
                    ByteBufCodecs.VAR_INT, SyncProgressPayload::highestMastery,
                    ByteBufCodecs.VAR_INT, SyncProgressPayload::enemiesDefeated,
                    ByteBufCodecs.VAR_INT, SyncProgressPayload::bossesDefeated,
                    SyncProgressPayload::new);

    /**
     * Copies the four counters from ProgressData one-to-one, in record order.
     */
    public static SyncProgressPayload of(ProgressData data) {
        return new SyncProgressPayload(data.timesAwakened(), data.highestMastery(),
                data.enemiesDefeated(), data.bossesDefeated());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
