/*
 * Tracks one pending power offer per player, with a deadline in server ticks. put opens or
 * replaces an offer, take consumes it for an answer, and drop cancels it and closes the client's
 * screen. The tick handler times out unanswered offers by answering them as a decline through
 * PowerService. Logout and server stop discard offers without any answer.
 */
package com.fensaro.awakened.core.awaken;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.net.CatalystOfferClosedPayload;
import com.fensaro.awakened.core.power.Power;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

// Server-side record of open power offers: at most one per player, expiring after a
// while, so an answer without an open offer can be rejected.
public final class RerollOffers {
    // How long an unanswered offer lasts (5 minutes).
    private static final int LIFETIME_TICKS = 6000;
    /**
     * Keyed by player UUID; expires is an absolute server tick count.
     */
    private static final Map<UUID, Offer> PENDING = new ConcurrentHashMap<>();
    private record Offer(Power power, long expires) {}

    private RerollOffers() {} // static utility; not instantiable

    public static void register(IEventBus gameBus) {
        gameBus.addListener(RerollOffers::onLogout);
        gameBus.addListener(RerollOffers::onServerTick);
        gameBus.addListener(RerollOffers::onServerStopping);
    }

    // Opens an offer (an earlier one is superseded).
    public static void put(ServerPlayer player, Power power) {
        // Example: at server tick 1000 the offer expires at tick 7000; a second put before then
        // replaces it with a fresh deadline.
        PENDING.put(player.getUUID(), new Offer(power, player.level().getServer().getTickCount() + LIFETIME_TICKS));
    }

    // The open offer's power, or null.
    public static Power pending(UUID playerId) {
        Offer offer = PENDING.get(playerId);
        return offer != null ? offer.power : null;
    }

    public static boolean has(ServerPlayer player) {
        return PENDING.containsKey(player.getUUID());
    }

    // Takes the open offer (null if there isn't one - stale or forged answers).
    public static Power take(ServerPlayer player) {
        // remove reads and clears in one step, so two answers to the same offer get a power only
        // once.
        Offer offer = PENDING.remove(player.getUUID());
        return offer != null ? offer.power : null;
    }

    // Clears any pending offer and, if there was one, tells the client to close its screen.
    public static void drop(ServerPlayer player) {
        // Nothing is sent when no offer was pending.
        if (PENDING.remove(player.getUUID()) != null) {
            PacketDistributor.sendToPlayer(player, CatalystOfferClosedPayload.INSTANCE, new CustomPacketPayload[0]);
        }
    }

    // Lazy expiry, checked once a second; also forgets offers of players no longer online.
    private static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs every 20th tick, so an offer can outlive its deadline by up to 19 ticks.
        if (PENDING.isEmpty() || server.getTickCount() % 20 != 0) return;
        long now = server.getTickCount();
        // A ConcurrentHashMap loop tolerates entries removed while it runs; the expired branch
        // does not remove the entry itself.
        PENDING.forEach((id, offer) -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p == null) {
                // The two-argument remove deletes only if the entry is still this offer, so an
                // offer put in the meantime stays.
                PENDING.remove(id, offer);
            } else if (now >= offer.expires) {
                // Expiry is a decline; the client is told to close its screen too.
                PowerService.answerOffer(p, false);
                PacketDistributor.sendToPlayer(p, CatalystOfferClosedPayload.INSTANCE, new CustomPacketPayload[0]);
            }
        });
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Discarded without answering or notifying the client.
        PENDING.remove(event.getEntity().getUUID());
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        PENDING.clear();
    }
}
