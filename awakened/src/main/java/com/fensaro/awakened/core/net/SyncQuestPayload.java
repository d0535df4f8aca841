/*
 * Sends a player's quest state in a single packet: a list of per-quest Entry records, the slate as
 * a list of quest id strings, the pinned quest id and the reroll count. Entry has its own
 * composite codec, and the outer codec reuses it through a list wrapper. Each list is
 * length-prefixed, so either list may be empty.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Snapshot of a player's quests: per-quest entries, the current slate, the pinned quest and the
 * rerolls count. */
public record SyncQuestPayload(List<Entry> entries, List<String> slate, String pinned, int rerolls)
        implements CustomPacketPayload {

    /**
     * Holds one quest's progress, its completion flag, its completion count, and whether its xp
     * and item rewards have been claimed. The six fields are written in declaration order.
     */
    public record Entry(String id, int progress, boolean complete, int timesCompleted, boolean xpClaimed, boolean itemsClaimed) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Entry::id,
                ByteBufCodecs.VAR_INT, Entry::progress,
                ByteBufCodecs.BOOL, Entry::complete,
                ByteBufCodecs.VAR_INT, Entry::timesCompleted,
                ByteBufCodecs.BOOL, Entry::xpClaimed,
                ByteBufCodecs.BOOL, Entry::itemsClaimed,
                Entry::new);
    }

    public static final Type<SyncQuestPayload> TYPE = new Type<>(AwId.of("sync_quests"));
    /**
     * Each list codec writes an element count before the elements. pinned is written as a plain
     * string with no presence flag, so it must be non-null. The entry and slate lists are
     * independent, so nothing here keeps them consistent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncQuestPayload> STREAM_CODEC = StreamCodec.composite(
            Entry.STREAM_CODEC.apply(ByteBufCodecs.list()), SyncQuestPayload::entries,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), SyncQuestPayload::slate,
            ByteBufCodecs.STRING_UTF8, SyncQuestPayload::pinned,
            ByteBufCodecs.VAR_INT, SyncQuestPayload::rerolls,
            SyncQuestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
