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
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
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
        /**
         * A missing key gives an empty answer rather than false, so a world that never stored the
         * rule stays distinguishable from one that stored false. Nothing is written when the
         * answer is empty, and that reads back as empty again.
         */
        static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("allow_power_trading").forGetter(s -> s.allowed)
        ).apply(i, State::new));

        /** The world's saved answer; empty when none is stored. */
        private Optional<Boolean> allowed = Optional.empty();

        State() {}

        State(Optional<Boolean> allowed) { this.allowed = allowed; }

        /** Drops the saved answer. */
        void forget() {
            // Marking dirty only on a real change means forgetting an already empty state
            // schedules no save.
            if (allowed.isPresent()) { allowed = Optional.empty(); setDirty(); }
        }
    }

    private static final SavedDataType<State> TYPE = new SavedDataType<>(DATA_ID, State::new, State.CODEC);

    private static State state(MinecraftServer server) {
        // The state lives in the overworld's data storage under DATA_ID and is created empty on
        // first access.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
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
