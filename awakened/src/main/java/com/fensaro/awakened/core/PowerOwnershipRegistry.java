package com.fensaro.awakened.core;

import com.fensaro.awakened.core.rules.ServerRules;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Static helpers over one saved map per world from player UUID to held power id, each with a
 * wall-clock last-seen time.
 */
public final class PowerOwnershipRegistry {

    private PowerOwnershipRegistry() {}

    /** One player's record: which power, and when it was last recorded. */
    public record Entry(String powerId, long lastSeenMillis) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i
                .group(
                        Codec.STRING.fieldOf("powerId").forGetter(Entry::powerId),
                        Codec.LONG.fieldOf("lastSeenMillis").forGetter(Entry::lastSeenMillis))
                .apply(i, Entry::new));
    }

    /** Map storage keeps UUIDs as strings — NBT map keys are strings, not UUIDs. */
    public static final class State extends SavedData {
        private static final Codec<UUID> UUID_STRING_CODEC =
                Codec.STRING.xmap(UUID::fromString, UUID::toString);
        static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i
                .group(Codec.unboundedMap(UUID_STRING_CODEC, Entry.CODEC)
                        .optionalFieldOf("owners", Map.of())
                        .forGetter(s -> s.owners))
                .apply(i, State::new));

        private final Map<UUID, Entry> owners;

        State() {
            this(Map.of());
        }

        State(Map<UUID, Entry> owners) {
            // Copied into a HashMap because the default constructor passes the immutable Map.of(),
            // and set, clear and rename all mutate this map.
            this.owners = new HashMap<>(owners);
        }

        void set(UUID player, String powerId) {
            owners.put(player, new Entry(powerId, System.currentTimeMillis()));
            setDirty();
        }

        void clear(UUID player) {
            // Marks the data dirty only when an entry was actually removed, so clearing a player
            // with no entry schedules no save.
            if (owners.remove(player) != null) {
                setDirty();
            }
        }

        /**
         * A power's id changed. Entries holding the old id are migrated in place,
         * keeping their last-seen time.
         */
        void rename(String from, String to) {
            boolean changed = false;
            for (var entry : owners.entrySet()) {
                Entry e = entry.getValue();
                if (e.powerId().equals(from)) {
                    // Uses setValue on the live entry rather than put, which replaces the value
                    // without structurally changing the map during iteration.
                    entry.setValue(new Entry(to, e.lastSeenMillis()));
                    changed = true;
                }
            }
            if (changed) {
                setDirty();
            }
        }
    }

    /** Max age meaning "no cutoff". */
    public static final long NO_MAX_AGE = 0L;

    private static final String DATA_ID = "awakened_power_ownership";
    private static final SavedDataType<State> TYPE = new SavedDataType<>(
            DATA_ID, State::new, State.CODEC);

    private static State state(MinecraftServer server) {
        // Anchored to the overworld: one ownership map per world, not per dimension.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Records that {@code player} now holds {@code powerId}. */
    public static void set(MinecraftServer server, UUID player, String powerId) {
        state(server).set(player, powerId);
    }

    /** Records that {@code player} no longer holds a power. */
    public static void clear(MinecraftServer server, UUID player) {
        state(server).clear(player);
    }

    /**
     * A power's id changed. Holder entries keyed to the old id migrate in place
     * rather than invalidating anyone's claim.
     */
    public static void renameAll(MinecraftServer server, String from, String to) {
        if (server != null) {
            state(server).rename(from, to);
        }
    }

    /**
     * The effective stale cutoff: {@code 0} when the configured days are not
     * positive, otherwise the configured days in millis.
     */
    public static long staleAfterMillis() {
        double days = ServerRules.staleAfterDays();
        // Fractional days are allowed. For example, 7 days gives 604,800,000 ms and 0.5 days gives
        // 43,200,000 ms. Zero or negative days give NO_MAX_AGE.
        return days <= 0 ? NO_MAX_AGE : (long) (days * 24 * 60 * 60 * 1000);
    }

    /**
     * Is {@code player}'s stored entry older than the staleness cutoff? Always false
     * when there is no server or the stale-after limit is 0.
     */
    public static boolean isStale(MinecraftServer server, UUID player) {
        long maxAgeMillis = staleAfterMillis();
        if (server == null || maxAgeMillis <= 0) {
            return false;
        }
        Entry entry = state(server).owners.get(player);
        // The age must strictly exceed the cutoff. An entry exactly at the cutoff is not stale,
        // and a player with no entry is never stale.
        return entry != null && System.currentTimeMillis() - entry.lastSeenMillis() > maxAgeMillis;
    }

    /** Current owners (player UUID to power id), all of them. */
    public static Map<UUID, String> all(MinecraftServer server) {
        return all(server, NO_MAX_AGE);
    }

    /**
     * Current owners (player UUID to power id), excluding stale claims when
     * {@code maxAgeMillis} is positive — without touching the stored map.
     */
    public static Map<UUID, String> all(MinecraftServer server, long maxAgeMillis) {
        if (server == null) {
            return Map.of();
        }
        Map<UUID, Entry> owners = state(server).owners;
        long now = System.currentTimeMillis();
        Map<UUID, String> result = new HashMap<>();
        owners.forEach((uuid, entry) -> {
            // Keeps entries whose age is at most the cutoff, the exact complement of isStale's
            // strict test, so every entry is either listed here or stale.
            if (maxAgeMillis <= 0 || now - entry.lastSeenMillis() <= maxAgeMillis) {
                result.put(uuid, entry.powerId());
            }
        });
        // Returns a fresh unmodifiable snapshot, so callers can neither edit it nor see later
        // changes to the stored map.
        return Collections.unmodifiableMap(result);
    }
}
