/*
 * Keeps the power-trading rule in step between the server config, a per-world saved value and each
 * client. register wires three listeners. A config reload re-sends the rule to every online
 * player. Server start hands the world's saved answer to AwakenedConfigs.adopt. A login sends the
 * rule to the joining player. The value sent is always allowed(server), which reads only the
 * config, while a client keeps the last value it received in clientAllowed through setClient.
 */
package com.fensaro.awakened.core.trade;

import com.fensaro.awakened.core.AwakenedConfigs;
import com.fensaro.awakened.core.net.SyncTradeRulePayload;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class TradeRule {
    private static final String DATA_ID = "awakened_power_trading";

    private TradeRule() {}

    public static void register(IEventBus gameBus) {
        AwakenedConfigs.onReload(TradeConfig.SPEC, server -> {
            // allowed(server) is evaluated again for each player, and every player in the list
            // gets the same payload.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) syncTo(player, allowed(server));
        });
        gameBus.addListener((ServerStartedEvent e) -> {
            State s = state(e.getServer());
            // An empty saved answer is passed as null, and s::forget is handed over as the
            // callback that drops the saved answer from the world data.
            AwakenedConfigs.adopt(TradeConfig.ALLOW_POWER_TRADING, s.allowed.orElse(null), e.getServer(), s::forget);
        });
        gameBus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) syncTo(sp, allowed(sp.level().getServer()));
        });
    }

    /**
     * The per-world saved answer to whether power trading is allowed.
     */
    public static final class State extends SavedData {
        /** The world's saved answer; empty when none is stored. */
        private Optional<Boolean> allowed = Optional.empty();

        State() {}

        State(Optional<Boolean> allowed) { this.allowed = allowed; }

        /**
         * A missing key gives an empty answer rather than false, so a world that never stored the
         * rule stays distinguishable from one that stored false.
         */
        static State load(CompoundTag tag, HolderLookup.Provider provider) {
            return new State(tag.contains("allow_power_trading")
                    ? Optional.of(tag.getBoolean("allow_power_trading")) : Optional.empty());
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            // Nothing is written when the answer is empty, and load reads that back as empty
            // again.
            allowed.ifPresent(v -> tag.putBoolean("allow_power_trading", v));
            return tag;
        }

        /** Drops the saved answer. */
        void forget() {
            // Marking dirty only on a real change means forgetting an already empty state
            // schedules no save.
            if (allowed.isPresent()) { allowed = Optional.empty(); setDirty(); }
        }
    }

    private static State state(MinecraftServer server) {
        // The state lives in the overworld's data storage under DATA_ID and is created empty on
        // first access; the factory gives no data-fix type.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(State::new, State::load, null), DATA_ID);
    }

    /** True when a server is present and the config allows trading. */
    public static boolean allowed(MinecraftServer server) {
        // The saved State is not consulted here, only the null check and TradeConfig.
        return server != null && TradeConfig.allowedByDefault();
    }

    /** Writes the trading rule to the server config. */
    public static AwakenedConfigs.Saved set(MinecraftServer server, boolean value) {
        return AwakenedConfigs.write(TradeConfig.ALLOW_POWER_TRADING, value, server);
    }

    private static void syncTo(ServerPlayer player, boolean allowed) {
        PacketDistributor.sendToPlayer(player, new SyncTradeRulePayload(allowed));
    }

    /**
     * Volatile, so a write from one thread is seen by readers on another. It stays true until the
     * first setClient call.
     */
    private static volatile boolean clientAllowed = true;

    public static void setClient(boolean allowed) { clientAllowed = allowed; }

    public static boolean clientAllowed() { return clientAllowed; }
}
