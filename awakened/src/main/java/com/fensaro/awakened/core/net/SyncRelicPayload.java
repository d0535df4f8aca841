/*
 * Sends a player's relic state: the belt flag, the list of attuned relic ids and a map from relic
 * id to level. The of factory copies the collections out of RelicData, and the codec writes them
 * as length-prefixed string and VarInt data.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.data.RelicData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Snapshot of a player's {@link RelicData}. */
public record SyncRelicPayload(boolean belt, List<String> attuned, Map<String, Integer> levels)
        implements CustomPacketPayload {

    public static final Type<SyncRelicPayload> TYPE = new Type<>(AwId.of("sync_relics"));

    /**
     * The map factory ignores the incoming size and always creates a HashMap, so the sender's
     * entry order is not kept on the receiving side. Each map entry is written as a UTF-8 key
     * followed by a VarInt level.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncRelicPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, SyncRelicPayload::belt,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), SyncRelicPayload::attuned,
            ByteBufCodecs.map(size -> new HashMap<>(), ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_INT), SyncRelicPayload::levels,
            SyncRelicPayload::new);

    public static SyncRelicPayload of(RelicData data) {
        // Copies into a new ArrayList and HashMap, so later changes to the RelicData collections
        // do not alter a payload that has already been built.
        return new SyncRelicPayload(data.hasBelt(), new ArrayList<>(data.attuned()), new HashMap<>(data.levels()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
