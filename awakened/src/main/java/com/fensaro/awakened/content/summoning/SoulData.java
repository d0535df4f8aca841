package com.fensaro.awakened.content.summoning;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A player's captured souls: the per-mob-type counts, the active selection, the loadout, the bank
 * lock, the blacklist, per-type use counts and the most-recently-used types. Lives in
 * {@link SummonAttachments#SOULS}. Mutators do not sync anything — the caller does.
 */
public final class SoulData {

    /**
     * Every field is optional, so a missing key decodes to empty, "" or false. The blacklist and
     * recent types are stored as lists.
     */
    public static final MapCodec<SoulData> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("souls", Map.of()).forGetter(d -> d.souls),
            Codec.STRING.optionalFieldOf("active", "").forGetter(d -> d.active),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("loadout", Map.of()).forGetter(d -> d.loadout),
            Codec.BOOL.optionalFieldOf("bankLocked", false).forGetter(d -> d.bankLocked),
            Codec.STRING.listOf().optionalFieldOf("blacklist", List.of()).forGetter(d -> List.copyOf(d.blacklist)),
            Codec.STRING.listOf().optionalFieldOf("recent", List.of()).forGetter(d -> List.copyOf(d.recent)),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("uses", Map.of()).forGetter(d -> d.uses)
    ).apply(instance, (souls, active, loadout, bankLocked, blacklist, recent, uses)
            -> new SoulData(souls, active, loadout, bankLocked, blacklist, recent, uses)));

    private static final StreamCodec<ByteBuf, Map<String, Integer>> COUNTS = ByteBufCodecs.map(
            i -> new LinkedHashMap<>(), ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_INT);
    private static final StreamCodec<ByteBuf, List<String>> TYPES = ByteBufCodecs.collection(ArrayList::new, ByteBufCodecs.STRING_UTF8);
    /**
     * Encode and decode must list the fields in the same order. The decoder relies on Java
     * evaluating constructor arguments left to right.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SoulData> STREAM_CODEC = StreamCodec.of(
            (buf, d) -> {
                COUNTS.encode(buf, d.souls);
                ByteBufCodecs.STRING_UTF8.encode(buf, d.active);
                COUNTS.encode(buf, d.loadout);
                ByteBufCodecs.BOOL.encode(buf, d.bankLocked);
                // The blacklist is sent as a list in its insertion order; decoding rebuilds the
                // set.
                TYPES.encode(buf, new ArrayList<>(d.blacklist));
                TYPES.encode(buf, d.recent);
                COUNTS.encode(buf, d.uses);
            },
            buf -> new SoulData(COUNTS.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                    COUNTS.decode(buf), ByteBufCodecs.BOOL.decode(buf), TYPES.decode(buf), TYPES.decode(buf),
                    COUNTS.decode(buf))
    );

    private final Map<String, Integer> souls;
    private String active;
    private final Map<String, Integer> loadout;
    private boolean bankLocked;
    private final Set<String> blacklist;
    private final List<String> recent;
    private final Map<String, Integer> uses;

    private static final int RECENT_MEMORY = 8;

    /**
     * An empty active string means no type is selected.
     */
    public SoulData() {
        this(Map.of(), "", Map.of(), false, List.of(), List.of(), Map.of());
    }

    private SoulData(final Map<String, Integer> souls, final String active, final Map<String, Integer> loadout,
                     final boolean bankLocked, final List<String> blacklist, final List<String> recent,
                     final Map<String, Integer> uses) {
        // Every input is copied into a mutable, insertion-ordered collection, because Map.of and
        // List.of inputs cannot be changed. Duplicate blacklist entries collapse into one.
        this.souls = new LinkedHashMap<>(souls);
        this.active = active;
        this.loadout = new LinkedHashMap<>(loadout);
        this.bankLocked = bankLocked;
        this.blacklist = new LinkedHashSet<>(blacklist);
        this.recent = new ArrayList<>(recent);
        this.uses = new LinkedHashMap<>(uses);
    }

    /** Most-recently-used types, newest first. */
    public List<String> recent() {
        return Collections.unmodifiableList(recent);
    }

    public int useCount(final String type) {
        return uses.getOrDefault(type, 0);
    }

    /** Record a use: bumps the lifetime use count and moves the type to the front of recent. */
    public void recordUse(final String type) {
        // Null or empty types are ignored.
        if (type == null || type.isEmpty()) {
            return;
        }
        uses.merge(type, 1, Integer::sum);
        // Removing before inserting keeps each type in the list once. Example: recent [a, b, c],
        // then a use of b gives [b, a, c].
        recent.remove(type);
        recent.add(0, type);
        // Only the 8 newest types are kept.
        while (recent.size() > RECENT_MEMORY) {
            recent.remove(recent.size() - 1);
        }
    }

    /** The live soul counts. Do not mutate the returned map. */
    public Map<String, Integer> souls() {
        return souls;
    }

    /** The live loadout counts. Do not mutate the returned map. */
    public Map<String, Integer> loadout() {
        return loadout;
    }

    /** Total souls carried across all types — the value checked against the cap in {@link #add}. */
    public int total() {
        int t = 0;
        for (final int n : souls.values()) {
            t += n;
        }
        return t;
    }

    public int count(final String type) {
        return souls.getOrDefault(type, 0);
    }

    /** Add up to {@code amount} souls of {@code type}, clamped to the global {@code cap}. Returns how many were actually stored. */
    public int add(final String type, final int amount, final int cap) {
        // Example: cap 50, total 45, amount 10 stores 5. A total at or over the cap stores 0. A
        // negative amount is returned as is, with nothing changed.
        final int room = Math.max(0, cap - total());
        final int stored = Math.min(amount, room);
        if (stored > 0) {
            souls.merge(type, stored, Integer::sum);
            // The first type stored while nothing is selected becomes the active type.
            if (active.isEmpty()) {
                active = type;
            }
        }
        return stored;
    }

    /** Spend one soul of {@code type}. Returns whether one was available. */
    public boolean spendOne(final String type) {
        final int have = souls.getOrDefault(type, 0);
        if (have <= 0) {
            return false;
        }
        // A type whose count would reach 0 is removed, so stored counts stay positive. Active and
        // loadout are left as they are.
        if (have == 1) {
            souls.remove(type);
        } else {
            souls.put(type, have - 1);
        }
        return true;
    }

    /** Bank lock flag. */
    public boolean bankLocked() {
        return bankLocked;
    }

    public void setBankLocked(final boolean locked) {
        this.bankLocked = locked;
    }

    /** Blacklisted types. */
    public Set<String> blacklist() {
        return Collections.unmodifiableSet(blacklist);
    }

    public boolean isBlacklisted(final String type) {
        return blacklist.contains(type);
    }

    public void addBlacklist(final String type) {
        blacklist.add(type);
    }

    public void removeBlacklist(final String type) {
        blacklist.remove(type);
    }

    public String active() {
        return active;
    }

    public void setActive(final String type) {
        this.active = type == null ? "" : type;
    }

    /**
     * Destroy up to {@code amount} souls of {@code type} ({@code amount <= 0} destroys all of them); returns whether
     * any were held.
     */
    public boolean discard(final String type, final int amount) {
        final int have = souls.getOrDefault(type, 0);
        if (have <= 0) {
            return false;
        }
        // Example: holding 5, amount 3 leaves 2. Amount 7 or amount 0 leaves 0 and removes the
        // type.
        final int left = amount <= 0 ? 0 : Math.max(0, have - amount);
        if (left <= 0) {
            souls.remove(type);
            // A type that is gone also loses its loadout entry and, if it was selected, the active
            // selection.
            loadout.remove(type);
            if (type.equals(active)) {
                active = "";
            }
        } else {
            souls.put(type, left);
        }
        return true;
    }

    /** Set the loadout count for {@code type} (0 removes it). */
    public void setLoadout(final String type, final int count) {
        // Negative counts remove the entry as well.
        if (count <= 0) {
            loadout.remove(type);
        } else {
            loadout.put(type, count);
        }
    }

    /** Effective loadout count: the configured number, capped by what we actually hold. */
    public int effectiveLoadout(final String type) {
        // Example: loadout 5 while holding 3 gives 3.
        return Math.min(loadout.getOrDefault(type, 0), count(type));
    }
}
