/*
 * Holds the unique-powers on/off switch, whose live value is the ServerRules unique-powers rule. A
 * saved-data marker stored in the overworld is read once the server has started. If that marker is
 * set, it is passed to AwakenedConfigs.adopt together with a callback that clears it, so the old
 * marker and the rule meet only at startup.
 */
package com.fensaro.awakened.core;

import com.fensaro.awakened.Config;
import com.fensaro.awakened.core.rules.ServerRules;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * The unique-powers switch. It lives as a {@link ServerRules} rule; an older saved marker in the overworld's data
 * storage is handed over to that rule when the server starts.
 */
public final class UniquePowerRoll {

    /**
     * Key of the marker in the overworld's data storage.
     */
    private static final String DATA_ID = "awakened_unique_power_roll";

    private UniquePowerRoll() {
    }

    /**
     * Saved-data holder for the old boolean marker.
     */
    public static final class State extends SavedData {
        /** A save without the key reads as false. */
        static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("enabled", false).forGetter(s -> s.enabled)
        ).apply(i, State::new));

        private boolean enabled;

        /**
         * Used when no saved data exists; the marker starts off.
         */
        State() {
        }

        State(boolean enabled) {
            this.enabled = enabled;
        }

        boolean enabled() {
            return enabled;
        }

        void set(boolean on) {
            // Only a real change marks the data dirty, so setting the same value again causes no
            // save.
            if (on != enabled) {
                enabled = on;
                setDirty();
            }
        }
    }

    private static final SavedDataType<State> TYPE = new SavedDataType<>(
            DATA_ID, State::new, State.CODEC);

    private static State state(MinecraftServer server) {
        // Loads the marker if saved, otherwise creates an empty one.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Whether the unique-powers rule is on. Tracks {@link ServerRules#uniquePowers}. */
    public static boolean enabled(MinecraftServer server) {
        // Always false without a server; the saved marker is never consulted here.
        return server != null && ServerRules.uniquePowers();
    }

    /** Writes the rule and returns the result of saving it. */
    public static AwakenedConfigs.Saved set(MinecraftServer server, boolean on) {
        return AwakenedConfigs.write(ServerRules.UNIQUE_POWERS, on, server);
    }

    public static void register(IEventBus gameBus) {
        // Links the stale-after-days rule to its older config entry.
        AwakenedConfigs.moved(ServerRules.STALE_AFTER_DAYS, Config.OLD_UNIQUE_POWERS_STALE_AFTER_DAYS);

        // Hand a set legacy marker over to the rule, then clear the marker.
        gameBus.addListener((ServerStartedEvent e) -> {
            State s = state(e.getServer());
            // TRUE is passed only when the marker is set, otherwise null; the callback turns the
            // marker off.
            AwakenedConfigs.adopt(ServerRules.UNIQUE_POWERS, s.enabled() ? Boolean.TRUE : null,
                    e.getServer(), () -> s.set(false));
        });
    }
}
