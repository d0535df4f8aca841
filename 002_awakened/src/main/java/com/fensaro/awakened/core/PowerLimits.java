package com.fensaro.awakened.core;

import com.fensaro.awakened.Config;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-power caps on how many players may hold a power.
 *
 * <p>A cap of {@code 0} means unlimited. The effective cap comes from the world's per-power override,
 * else the config's per-power entry, else the world default, else the config default.
 */
public final class PowerLimits {

    private static final String DATA_ID = "awakened_power_limits";

    /** A cap of zero: no limit. */
    public static final int UNLIMITED = 0;
    /** Stored world default meaning "use the config default". */
    private static final int NO_DEFAULT = -1;

    private PowerLimits() {}

    public static final class State extends SavedData {

        static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("limits", Map.of())
                        .forGetter(s -> s.limits),
                Codec.INT.optionalFieldOf("defaultLimit", NO_DEFAULT).forGetter(s -> s.defaultLimit)
        ).apply(i, State::new));

        private final Map<String, Integer> limits;
        private int defaultLimit;

        State() { this(Map.of(), NO_DEFAULT); }

        State(Map<String, Integer> limits, int defaultLimit) {
            // Copied into a mutable map, since the no-argument constructor passes the immutable
            // Map.of() and set() needs to put.
            this.limits = new HashMap<>(limits);
            this.defaultLimit = defaultLimit;
        }

        void set(String powerId, int limit) {
            Integer previous = limits.put(powerId, limit);
            // The new value is an int, so the comparison unboxes and compares values. Dirty only
            // for a new key or a different cap.
            if (previous == null || previous != limit) setDirty();
        }

        void clear(String powerId) {
            if (limits.remove(powerId) != null) setDirty();
        }

        /** Stores the world default; {@code NO_DEFAULT} defers to the config. */
        void setDefault(int limit) {
            if (defaultLimit != limit) {
                defaultLimit = limit;
                setDirty();
            }
        }
    }

    private static final SavedDataType<State> TYPE = new SavedDataType<>(DATA_ID, State::new, State.CODEC);

    private static State state(MinecraftServer server) {
        // Kept with the overworld, so caps are per world rather than per dimension.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Effective cap for a power; {@code 0} means unlimited. Without a server only the config is consulted.
     */
    public static int limit(MinecraftServer server, String powerId) {
        if (server != null) {
            Integer override = state(server).limits.get(powerId);
            // The world override comes first. A negative value read from the save counts as 0,
            // meaning unlimited.
            if (override != null) return Math.max(UNLIMITED, override);
        }
        // The config entry comes next. Its parser drops negative entries, so any value here is at
        // least 0.
        Integer configured = CONFIGURED.get(powerId, null);
        return configured != null ? configured : defaultLimit(server);
    }

    /** Whether {@code holders} already fill the power's cap. */
    public static boolean atCapacity(MinecraftServer server, String powerId, int holders) {
        int limit = limit(server, powerId);
        // A cap of 2 with 2 holders is full. A cap of 0 is never full.
        return limit != UNLIMITED && holders >= limit;
    }

    /** The world default if one is set, otherwise the config default. */
    public static int defaultLimit(MinecraftServer server) {
        if (server != null) {
            int worldDefault = state(server).defaultLimit;
            // NO_DEFAULT is only ever stored by clearDefault, since setDefault clamps to 0 or
            // more.
            if (worldDefault != NO_DEFAULT) return Math.max(UNLIMITED, worldDefault);
        }
        // A negative config default also reads as unlimited.
        return Math.max(UNLIMITED, Config.UNIQUE_POWERS_DEFAULT_LIMIT.get());
    }

    /** Sets the world's cap for a power; negative values are stored as {@code 0} (unlimited). */
    public static void set(MinecraftServer server, String powerId, int limit) {
        // Requires a running server.
        state(server).set(powerId, Math.max(UNLIMITED, limit));
    }

    public static void clear(MinecraftServer server, String powerId) {
        state(server).clear(powerId);
    }

    /** Sets the world default; negative values are stored as {@code 0} (unlimited). */
    public static void setDefault(MinecraftServer server, int limit) {
        state(server).setDefault(Math.max(UNLIMITED, limit));
    }

    /** Returns this world's default to the configured value. */
    public static void clearDefault(MinecraftServer server) {
        // Setting NO_DEFAULT directly makes the world fall back to the config default again.
        state(server).setDefault(NO_DEFAULT);
    }

    public static boolean hasWorldDefault(MinecraftServer server) {
        return server != null && state(server).defaultLimit != NO_DEFAULT;
    }

    public static boolean hasOwnLimit(MinecraftServer server, String powerId) {
        // && binds tighter than ||, so a config entry counts even without a server.
        return server != null && state(server).limits.containsKey(powerId) || CONFIGURED.has(powerId);
    }

    /** Per-power caps from the config; negative entries are ignored. */
    private static final ConfigOverrides<Integer> CONFIGURED = new ConfigOverrides<>(
            "uniquePowers.limits",
            Config.UNIQUE_POWERS_LIMITS::get,
            text -> {
                int value = Integer.parseInt(text);
                // A negative entry becomes null, so that power falls through to the default cap.
                return value < 0 ? null : value;
            });
}
