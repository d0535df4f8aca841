package com.fensaro.awakened.core.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Quest progress, claim marks, and the daily slate of dealt quests.
 *
 * <p>The slate is {@link #SLOTS} fixed positions; an unfilled slot holds
 * {@link #EMPTY_SLOT}.
 */
public final class QuestData {

    /** Fixed daily slate size. */
    public static final int SLOTS = 4;

    /** Maximum number of stored rerolls. */
    public static final int MAX_REROLLS = 3;

    /** {@link #schema()} value for saves predating the slate rework. */
    public static final int SCHEMA_PRE_REWORK = 0;

    /** {@link #slot} value for an empty slot. */
    public static final String EMPTY_SLOT = "";

    /** One quest's progress: current amount, whether it is complete, and how
     *  many times it has ever been completed. */
    public record State(int progress, boolean complete, int timesCompleted) {

        /**
         * Absent fields give zero progress, not complete and zero completions.
         */
        public static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("progress", 0).forGetter(State::progress),
                Codec.BOOL.optionalFieldOf("complete", false).forGetter(State::complete),
                Codec.INT.optionalFieldOf("timesCompleted", 0).forGetter(State::timesCompleted)
        ).apply(i, State::new));
    }

    /**
     * The sets are saved as lists copied from the sets, so their order in the save is not fixed.
     * An absent rerolls field decodes to MAX_REROLLS, and the constructor clamps whatever value is
     * stored.
     */
    public static final MapCodec<QuestData> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Codec.STRING, State.CODEC)
                    .optionalFieldOf("quests", Map.of()).forGetter(d -> d.states),
            // Quests whose completion XP has been paid out.
            Codec.STRING.listOf()
                    .optionalFieldOf("xpClaimed", List.of())
                    .forGetter(d -> List.copyOf(d.xpClaimed)),
            // Lifetime craft registry, capped.
            Codec.STRING.listOf()
                    .optionalFieldOf("craftedItems", List.of())
                    .forGetter(d -> List.copyOf(d.craftedItems)),
            // The daily slate: a fixed SLOTS-long list, EMPTY_SLOT = unfilled.
            Codec.STRING.listOf()
                    .optionalFieldOf("slate", List.of())
                    .forGetter(d -> List.copyOf(d.slate)),
            Codec.INT.optionalFieldOf("rerolls", MAX_REROLLS)
                    .forGetter(d -> d.rerolls),
            // The pinned quest; empty when none.
            Codec.STRING.optionalFieldOf("pinned", "")
                    .forGetter(d -> d.pinned),
            // The shape {@link #slate} was saved in — see {@link #SCHEMA_PRE_REWORK}.
            Codec.INT.optionalFieldOf("schema", SCHEMA_PRE_REWORK)
                    .forGetter(d -> d.schema),
            // Item quests whose ingredients are already collected.
            Codec.STRING.listOf()
                    .optionalFieldOf("itemsClaimed", List.of())
                    .forGetter(d -> List.copyOf(d.itemsClaimed))
    ).apply(i, QuestData::new));

    /** Cap on the lifetime craft registry. */
    private static final int MAX_TRACKED_CRAFTS = 128;

    private final Map<String, State> states;
    private final Set<String> xpClaimed;
    private final Set<String> craftedItems;
    /** Item quests that already collected their ingredients. */
    private final Set<String> itemsClaimed;
    private final List<String> slate;
    private int rerolls;
    private String pinned;
    /** see {@link #SCHEMA_PRE_REWORK} */
    private int schema;

    /**
     * A fresh instance starts with full rerolls, an all-empty slate and schema SCHEMA_PRE_REWORK
     * until setSchema is called.
     */
    public QuestData() {
        this.states = new HashMap<>();
        this.xpClaimed = new HashSet<>();
        this.craftedItems = new HashSet<>();
        this.itemsClaimed = new HashSet<>();
        this.slate = emptySlate();
        this.rerolls = MAX_REROLLS;
        this.pinned = EMPTY_SLOT;
        this.schema = SCHEMA_PRE_REWORK;
    }

    private QuestData(Map<String, State> states, List<String> xpClaimed, List<String> craftedItems,
                      List<String> slate, int rerolls, String pinned, int schema,
                      List<String> itemsClaimed) {
        // The decoded collections are copied into mutable ones, and the lists become sets, so
        // duplicate ids in a save collapse to one entry.
        this.states = new HashMap<>(states);
        this.xpClaimed = new HashSet<>(xpClaimed);
        this.craftedItems = new HashSet<>(craftedItems);
        this.itemsClaimed = new HashSet<>(itemsClaimed);
        // Pad or trim the saved slate to exactly SLOTS entries.
        this.slate = emptySlate();
        // Entries past SLOTS are dropped, missing ones stay EMPTY_SLOT, and null ids become
        // EMPTY_SLOT.
        for (int s = 0; s < SLOTS && s < slate.size(); s++) {
            String id = slate.get(s);
            this.slate.set(s, id == null ? EMPTY_SLOT : id);
        }
        // Clamps to 0..MAX_REROLLS. For example, a saved 7 becomes 3 and a saved -1 becomes 0.
        this.rerolls = Math.max(0, Math.min(MAX_REROLLS, rerolls));
        this.pinned = pinned == null ? EMPTY_SLOT : pinned;
        this.schema = schema;
    }

    /** A fresh all-empty slate. */
    private static List<String> emptySlate() {
        List<String> fresh = new ArrayList<>(SLOTS);
        for (int s = 0; s < SLOTS; s++) fresh.add(EMPTY_SLOT);
        return fresh;
    }

    public int progress(String questId) {
        State s = states.get(questId);
        return s == null ? 0 : s.progress();
    }

    public boolean isComplete(String questId) {
        State s = states.get(questId);
        return s != null && s.complete();
    }

    /** Lifetime completions of a quest; 0 means never. */
    public int timesCompleted(String questId) {
        State s = states.get(questId);
        return s == null ? 0 : s.timesCompleted();
    }

    public void setProgress(String questId, int progress) {
        // Keeps the existing complete flag and completion count. Setting progress never marks a
        // quest complete on its own.
        states.put(questId, new State(progress, isComplete(questId), timesCompleted(questId)));
    }

    public void recordCompletion(String questId, int progress) {
        // Every call adds one completion, even if the quest is already complete.
        states.put(questId, new State(progress, true, timesCompleted(questId) + 1));
    }

    /** Whether a quest's completion XP has already been paid out. */
    public boolean hasClaimedXp(String questId) { return xpClaimed.contains(questId); }

    public void markXpClaimed(String questId) { xpClaimed.add(questId); }

    /** Drops every progress row matching the predicate. */
    public void clearMatching(java.util.function.Predicate<String> drop) {
        // Only progress rows are removed. XP-claim and item-claim marks stay.
        states.keySet().removeIf(drop);
    }

    /** Records a crafted item id in the capped registry. Returns false when the
     *  id was already known or the registry is full. */
    public boolean recordCraftedItem(String itemId) {
        // The size check runs first, so once 128 ids are stored even a new id is refused without
        // being added.
        return craftedItems.size() < MAX_TRACKED_CRAFTS && craftedItems.add(itemId);
    }

    /** Number of unique crafted items recorded. */
    public int uniqueCraftCount() { return craftedItems.size(); }

    /** Clears the craft registry. */
    public void clearCraftedItems() { craftedItems.clear(); }

    /** The day's slate; {@link #EMPTY_SLOT} entries are empty slots. */
    public List<String> slate() { return Collections.unmodifiableList(slate); }

    /** The quest id in a slot, or {@link #EMPTY_SLOT} for an empty (or
     *  out-of-range) one. */
    public String slot(int index) {
        // An out-of-range index returns EMPTY_SLOT instead of throwing.
        return index >= 0 && index < SLOTS ? slate.get(index) : EMPTY_SLOT;
    }

    public void setSlot(int index, String questId) {
        // An out-of-range index is ignored without any error.
        if (index < 0 || index >= SLOTS) return;
        slate.set(index, questId == null ? EMPTY_SLOT : questId);
    }

    /** The slot a dealt quest occupies, or -1. */
    public int slotOf(String questId) {
        // Null or empty ids return -1 rather than matching an empty slot. If an id appears twice,
        // the lower slot is reported.
        return questId == null || questId.isEmpty() ? -1 : slate.indexOf(questId);
    }

    /** Empties every slot. */
    public void clearSlate() {
        for (int s = 0; s < SLOTS; s++) slate.set(s, EMPTY_SLOT);
    }

    public int rerolls() { return rerolls; }

    /**
     * Clamped the same way as on load, to 0..MAX_REROLLS.
     */
    public void setRerolls(int value) { this.rerolls = Math.max(0, Math.min(MAX_REROLLS, value)); }

    /** Spends one reroll. Returns false when none is left. */
    public boolean spendReroll() {
        // At zero this refuses without going negative.
        if (rerolls <= 0) return false;
        rerolls--;
        return true;
    }

    public void refillRerolls() { this.rerolls = MAX_REROLLS; }

    /** The pinned quest; empty when none. */
    public String pinned() { return pinned; }

    public void setPinned(String questId) { this.pinned = questId == null ? EMPTY_SLOT : questId; }

    /** The shape {@link #slate} was saved in — see {@link #SCHEMA_PRE_REWORK}. */
    public int schema() { return schema; }

    public void setSchema(int value) { this.schema = value; }

    /** Whether an item quest already collected its ingredients. */
    public boolean hasClaimedItems(String questId) { return itemsClaimed.contains(questId); }

    public void markItemsClaimed(String questId) { itemsClaimed.add(questId); }

    /** Re-opens a quest: a completed row, or one whose progress has reached
     *  {@code required}, is reset to zero progress and not complete, keeping its
     *  completion count. An in-progress row below {@code required} is left
     *  untouched. No-op when the quest has no row. */
    public void reopen(String questId, int required) {
        State s = states.get(questId);
        if (s == null) return;
        if (!s.complete() && s.progress() < required) return;
        states.put(questId, new State(0, false, s.timesCompleted()));
    }

    /** Caps a quest's progress at {@code max} (never below zero). No-op when the
     *  row is missing or already within the cap. */
    public void clampProgress(String questId, int max) {
        State s = states.get(questId);
        if (s == null || s.progress() <= max) return;
        states.put(questId, new State(Math.max(0, max), s.complete(), s.timesCompleted()));
    }

    /** Drops the item-claim marks matching the predicate. */
    public void clearClaimedMatching(java.util.function.Predicate<String> drop) {
        itemsClaimed.removeIf(drop);
    }

    /** Drops claimed-XP marks for which the predicate reports the quest unknown. */
    public void pruneUnknownXpClaimed(java.util.function.Predicate<String> unknown) {
        xpClaimed.removeIf(unknown);
    }
}
