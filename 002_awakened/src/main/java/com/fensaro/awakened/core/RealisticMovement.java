package com.fensaro.awakened.core;

import com.fensaro.awakened.core.net.SyncRealisticMovementPayload;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The server-wide "realistic movement" setting. The server holds it in saved data and pushes it to
 * clients; clients only read their synced copy for client-side effects.
 */
public final class RealisticMovement {

    private static final String DATA_ID = "awakened_realistic_movement";

    private RealisticMovement() {}

    // ---- Server source of truth ----

    /** Server-persisted record of the setting. */
    public static final class State extends SavedData {
        /**
         * A missing "enabled" field decodes as false, so stored data without it means the setting
         * is off.
         */
        static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("enabled", false).forGetter(s -> s.enabled)
        ).apply(i, State::new));

        private boolean enabled;

        /**
         * Used by TYPE as the factory for a world with no stored record, which starts disabled.
         */
        State() {}

        State(boolean enabled) {
            this.enabled = enabled;
        }

        boolean enabled() {
            return enabled;
        }

        void set(boolean value) {
            // The record is marked dirty only on a real change, so setting the same value does not
            // trigger a save.
            if (value != enabled) {
                enabled = value;
                setDirty();
            }
        }
    }

    private static final SavedDataType<State> TYPE = new SavedDataType<>(
            DATA_ID, State::new, State.CODEC);

    /** The setting is global, so it is stored in the Overworld's data storage. */
    private static State state(MinecraftServer server) {
        // The first read creates and registers a default, disabled record.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Whether the server has enabled realistic movement. */
    public static boolean enabled(MinecraftServer server) {
        // A null server reads as disabled rather than throwing.
        return server != null && state(server).enabled();
    }

    public static boolean enabled(ServerPlayer player) {
        return enabled(player.level().getServer());
    }

    /** Server only. Set the toggle, persist, and push the new value to all connected clients. */
    public static void set(MinecraftServer server, boolean value) {
        // The value is persisted first. Every connected player then gets a push, even when the
        // value did not change.
        state(server).set(value);
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            syncTo(player, value);
    }

    /** Server only. Push current state to one player (e.g. on login). */
    public static void syncTo(ServerPlayer player) {
        syncTo(player, enabled(player));
    }

    private static void syncTo(ServerPlayer player, boolean value) {
        PacketDistributor.sendToPlayer(player, new SyncRealisticMovementPayload(value));
    }

    /** Server side: the game time at which each player last had solid footing. */
    private static final Map<UUID, Long> LAST_FOOTED = new ConcurrentHashMap<>();

    /** How many ticks after leaving footing a player still counts as having it. */
    private static final int COYOTE_TICKS = 6;

    /** Record that this player has solid footing this tick. */
    public static void trackFooting(ServerPlayer player) {
        // The time is written only on footed ticks, so it always holds the last tick with footing.
        if (onSolidFooting(player))
            LAST_FOOTED.put(player.getUUID(), player.level().getGameTime());
    }

    /** Drop the footing record of a player. */
    public static void forget(UUID id) {
        LAST_FOOTED.remove(id);
    }

    /** Server only. On footing this tick, or within the coyote window after leaving it. */
    public static boolean hasFooting(ServerPlayer player) {
        if (onSolidFooting(player))
            return true;
        Long last = LAST_FOOTED.get(player.getUUID());
        return last != null && player.level().getGameTime() - last <= COYOTE_TICKS;
    }

    private static boolean onSolidFooting(ServerPlayer player) {
        // Swimming, wading in lava, climbing and riding all count as footing, not just standing on
        // ground.
        return player.onGround()
                || player.isInWater() || player.isInLava()
                || player.onClimbable()
                || player.isPassenger();
    }

    /**
     * <b>Server only.</b> Whether an air launch is withheld from this player right now: realistic
     * movement is on and the player has no recent footing.
     */
    public static boolean blocksAirLaunch(ServerPlayer player) {
        return enabled(player) && !hasFooting(player);
    }

    // ---- Client mirror ----

    /** Client-side mirror of the server's flag. */
    private static volatile boolean clientEnabled;

    /** Apply a synced value on the client. */
    public static void setClient(boolean value) {
        clientEnabled = value;
    }

    /**
     * Client-local read of the synced flag, for client-only effects. Server-side decisions use
     * {@link #enabled(MinecraftServer)} / {@link #enabled(ServerPlayer)}.
     */
    public static boolean clientEnabled() {
        return clientEnabled;
    }
}
