/*
 * Reads and writes the near-death Awakening switch through the server config rule
 * ServerRules.NEAR_DEATH. A per-world State stored in the overworld's data storage still holds the
 * older flag. migrateWorldFlag reads that flag and offers false to AwakenedConfigs.adopt when it
 * is off. The callback it passes sets the world flag back to true.
 */
package com.fensaro.awakened.core;

import com.fensaro.awakened.core.rules.ServerRules;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Switch for whether nearly dying can trigger an Awakening. */
public final class NearDeathAwaken {

    private static final String DATA_ID = "awakened_low_hp_trigger";

    private NearDeathAwaken() {
    }

    private static final SavedDataType<State> TYPE = new SavedDataType<>(
            DATA_ID, State::new, State.CODEC);

    /**
     * computeIfAbsent loads the saved file, or creates a default State, which is on, when the
     * world has none.
     */
    private static State state(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * The server argument is unused, so the answer comes only from the config rule.
     */
    public static boolean enabled(MinecraftServer server) {
        return ServerRules.nearDeath();
    }

    public static AwakenedConfigs.Saved set(MinecraftServer server, boolean enabled) {
        return AwakenedConfigs.write(ServerRules.NEAR_DEATH, enabled, server);
    }

    /**
     * Hands a world's old per-world switch over to the server config; a switched-off world is adopted as
     * {@code false}, and the world flag is reset to on afterwards.
     */
    public static void migrateWorldFlag(MinecraftServer server) {
        State save = state(server);
        // A world whose flag is still on passes null, so it offers no value to adopt.
        AwakenedConfigs.adopt(ServerRules.NEAR_DEATH,
                save.enabled() ? null : Boolean.FALSE, server, () -> save.set(true));
    }

    public static final class State extends SavedData {

        private boolean enabled;

        /**
         * Defaults to on, so a world with no saved switch offers nothing for migration.
         */
        State() {
            enabled = true;
        }

        State(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * The save key is "enabled". An old save without the field means "normal behaviour", not
         * "off".
         */
        static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("enabled", true).forGetter(s -> s.enabled)
        ).apply(i, State::new));

        boolean enabled() { return enabled; }

        /**
         * Marks the data dirty only on a real change, so setting the same value leaves the save
         * untouched.
         */
        void set(boolean value) {
            if (value != enabled) {
                enabled = value;
                setDirty();
            }
        }
    }
}
