package com.fensaro.awakened.core.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The relics a player has attuned, whether they have the belt, and the levels
 * banked for relics.
 */
public final class RelicData {

    /** Maximum number of attuned relics. */
    public static final int MAX_SLOTS = 3;

    /**
     * The decoded attuned list is not capped at MAX_SLOTS; only setAttuned enforces the cap.
     */
    public static final MapCodec<RelicData> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.listOf().optionalFieldOf("attuned", List.of())
                    .forGetter(d -> d.attuned),
            Codec.BOOL.optionalFieldOf("belt", false)
                    .forGetter(d -> d.belt),
            Codec.unboundedMap(Codec.STRING, Codec.INT)
                    .optionalFieldOf("levels", Map.of())
                    .forGetter(d -> d.levels)
    ).apply(i, RelicData::new));

    /**
     * The stream order is belt, then attuned, then levels. create takes its arguments in that same
     * order, unlike the constructor. The map factory ignores the size hint.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RelicData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, RelicData::hasBelt,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), RelicData::attuned,
            ByteBufCodecs.map(size -> new HashMap<>(), ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_INT),
            RelicData::levels,
            RelicData::create);

    /** The attuned relic ids, in slot order. */
    private final List<String> attuned;
    /** Whether the player has the relic belt. */
    private boolean belt;
    /** Relic levels, keyed by relic id. */
    private final Map<String, Integer> levels;

    public RelicData() {
        this(List.of(), false, Map.of());
    }

    private RelicData(List<String> attuned, boolean belt, Map<String, Integer> levels) {
        // Copies are made so the immutable defaults and decoded lists can be modified.
        this.attuned = new ArrayList<>(attuned);
        this.belt = belt;
        this.levels = new HashMap<>(levels);
    }

    /**
     * This only reorders the arguments to match the stream codec's field order.
     */
    private static RelicData create(boolean belt, List<String> attuned,
                                    Map<String, Integer> levels) {
        return new RelicData(attuned, belt, levels);
    }

    /** The banked relic levels. */
    public Map<String, Integer> levels() { return levels; }

    public boolean hasBelt() { return belt; }

    public void setBelt(boolean belt) { this.belt = belt; }

    /**
     * Returns the live list, so changes made through it change this data.
     */
    public List<String> attuned() { return attuned; }

    public boolean isAttuned(String id) { return attuned.contains(id); }

    /** Whether another relic can be attuned — fewer than {@link #MAX_SLOTS} are. */
    public boolean hasFreeSlot() { return attuned.size() < MAX_SLOTS; }

    /** Replaces the attuned list, skipping nulls and clamped to the slot count. */
    public void setAttuned(List<String> ids) {
        attuned.clear();
        for (String id : ids) {
            // Nulls are skipped and ids beyond the third are ignored. Duplicates are not filtered.
            if (id != null && attuned.size() < MAX_SLOTS) attuned.add(id);
        }
    }

    public void clearAttuned() { attuned.clear(); }

}
