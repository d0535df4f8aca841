/*
 * Holds the rule that a player may launch into the air only from footing, with a short grace
 * period after leaving it. The server value is read from ServerRules, written through
 * AwakenedConfigs, and pushed to every player when that config reloads. When the server starts, an
 * older per-world saved flag that is on is handed to the config and then switched off in the save.
 * Server ticks record when each player last had footing in LAST_FOOTED; clients keep the last
 * synced value in a volatile field.
 */
package com.fensaro.awakened.core;

import com.fensaro.awakened.core.net.SyncRealisticMovementPayload;
import com.fensaro.awakened.core.rules.ServerRules;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Whether a body may launch into the air only from footing.
 *
 * <p>The setting lives in {@link ServerRules}; a per-world saved flag is adopted into it when the server starts.
 */
public final class RealisticMovement {

    /** Saved-data id of the per-world flag. */
    private static final String DATA_ID = "awakened_realistic_movement";

    private RealisticMovement() {
    }

    /**
     * The per-world saved flag, stored in the overworld's data storage under DATA_ID; it defaults
     * to off when no save exists.
     */
    public static final class State extends SavedData {

        /** A missing "enabled" field decodes as false, so an empty save gives a state that is off. */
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
            // Only a real change marks the data dirty, so writing the same value again does not
            // cause a save.
            if (value != enabled) {
                enabled = value;
                setDirty();
            }
        }
    }

    private static final SavedDataType<State> TYPE = new SavedDataType<>(
            DATA_ID, State::new, State.CODEC);

    private static State state(MinecraftServer server) {
        // Creates an empty state the first time and loads the saved one afterwards.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** The server's setting. */
    public static boolean enabled(MinecraftServer server) {
        // The server argument is only checked for null; the answer itself comes from the config
        // rule.
        return server != null && ServerRules.realisticMovement();
    }

    public static boolean enabled(ServerPlayer player) {
        return enabled(player.level().getServer());
    }

    /**
     * Writes the setting to the server config.
     */
    public static AwakenedConfigs.Saved set(MinecraftServer server, boolean value) {
        return AwakenedConfigs.write(ServerRules.REALISTIC_MOVEMENT, value, server);
    }

    public static void register(IEventBus gameBus) {
        // After each reload of the rules config, every online player is sent the current value so
        // clients match the server.
        AwakenedConfigs.onReload(ServerRules.SPEC, server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) syncTo(player);
        });
        // On server start, a saved per-world flag that is on is handed to the config, then cleared.
        gameBus.addListener((ServerStartedEvent event) ->
                AwakenedConfigs.adopt(ServerRules.REALISTIC_MOVEMENT,
                        state(event.getServer()).enabled() ? Boolean.TRUE : null, event.getServer(),
                        () -> state(event.getServer()).set(false)));
    }

    public static void syncTo(ServerPlayer player) {
        syncTo(player, enabled(player));
    }

    private static void syncTo(ServerPlayer player, boolean value) {
        // Sends the value to this one player only.
        PacketDistributor.sendToPlayer(player, new SyncRealisticMovementPayload(value));
    }

    /**
     * Game time at which each body was last on solid footing.
     */
    private static final Map<UUID, Long> LAST_FOOTED = new ConcurrentHashMap<>();

    /** How long after leaving footing a body still counts as having it, in server ticks. */
    private static final int COYOTE_TICKS = 6;

    /** Remembers the current game time when the body stands on solid footing. */
    public static void trackFooting(ServerPlayer player) {
        if (onSolidFooting(player)) {
            // Only footed ticks are recorded, so the stored time stays at the last footed tick
            // while the player is in the air.
            LAST_FOOTED.put(player.getUUID(), player.level().getGameTime());
        }
    }

    public static void forget(UUID id) {
        LAST_FOOTED.remove(id);
    }

    /**
     * Whether the body has footing now, or had it within the last {@link #COYOTE_TICKS} ticks.
     */
    public static boolean hasFooting(ServerPlayer player) {
        if (onSolidFooting(player)) {
            return true;
        }
        Long last = LAST_FOOTED.get(player.getUUID());
        // Example: last footed at game time 100; at time 106 the difference is 6, within
        // COYOTE_TICKS, so footing still counts; at 107 it does not. A player never recorded has
        // no grace at all.
        return last != null && player.level().getGameTime() - last <= COYOTE_TICKS;
    }

    /** On ground, in water or lava, on a climbable block, or riding. */
    private static boolean onSolidFooting(ServerPlayer player) {
        // Water, lava, climbables and riding all count as footing, not just standing on a block.
        return player.onGround() || player.isInWater() || player.isInLava()
                || player.onClimbable() || player.isPassenger();
    }

    /**
     * Whether the setting is on and the body has no footing to launch from.
     */
    public static boolean blocksAirLaunch(ServerPlayer player) {
        // With the rule off this is always false, whatever the footing.
        return enabled(player) && !hasFooting(player);
    }

    // Client side of the same setting, as last synced by the server.
    private static volatile boolean clientEnabled;

    public static void setClient(boolean value) {
        // Volatile, so a value written from the network side is seen by whichever thread reads
        // clientEnabled.
        clientEnabled = value;
    }

    public static boolean clientEnabled() {
        return clientEnabled;
    }
}
