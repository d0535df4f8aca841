/*
 * Keeps one boolean per world in the overworld's saved data, read and written through static calls
 * that take the server. The first access on a server creates the record through computeIfAbsent. A
 * null server reads as false.
 */
package com.fensaro.awakened.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

// World-wide flag for unique power rolls, kept in the overworld's saved data. Off by default.
public final class UniquePowerRoll {
    private static final String DATA_ID = "awakened_unique_power_roll";

    private UniquePowerRoll() {
    }

    public static final class State extends SavedData {
        /**
         * The codec holds a single "enabled" field. A save without that field decodes as false, so
         * older or empty data keeps the flag off.
         */
        static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("enabled", false).forGetter(s -> s.enabled)
        ).apply(i, State::new));

        private boolean enabled;

        State() {
        }

        State(boolean enabled) {
            this.enabled = enabled;
        }

        boolean enabled() {
            return enabled;
        }

        void set(boolean value) {
            // setDirty runs only on a real change, so writing the current value again does not
            // schedule a save.
            if (value != enabled) {
                enabled = value;
                setDirty();
            }
        }
    }

    private static final SavedDataType<State> TYPE = new SavedDataType<>(DATA_ID, State::new, State.CODEC);

    private static State state(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public static boolean enabled(MinecraftServer server) {
        return server != null && state(server).enabled();
    }

    public static void set(MinecraftServer server, boolean value) {
        state(server).set(value);
    }
}
