package com.fensaro.awakened.core.trade;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.TradeActionPayload;
import com.fensaro.awakened.core.net.TradeScreenPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Staged power trades between two players.
 *
 * <ol>
 *   <li>Sneak-use another player with an empty hand: the proposal screen opens; sending it makes
 *       an offer.</li>
 *   <li>The partner reviews it ({@code /awakened trade review}) and accepts, or declines.</li>
 *   <li>Both confirm on the final screen; then {@link PowerService#tradePowers} swaps the powers.</li>
 * </ol>
 * Either side can cancel at any point; an offer left alone expires. Nothing changes before both
 * final confirmations.
 */
public final class PowerTrades {

    /** Ticks an open trade lives without progress (2 min). */
    private static final int EXPIRY = 2400;
    /** Countdowns before each stage's button arms. */
    private static final int PROPOSE_ARM = 20, REVIEW_ARM = 40, FINAL_ARM = 60;
    /** Reach for proposing by interaction. */
    private static final double REACH = 8.0;

    /** One trade; {@code from} made the offer to {@code to}. Both players map to it. */
    private static final class Trade {
        final UUID from, to;
        int stage = TradeScreenPayload.STAGE_REVIEW;
        boolean fromReady, toReady;
        long expires;

        Trade(UUID from, UUID to) {
            this.from = from;
            this.to = to;
        }

        UUID other(UUID id) {
            return id.equals(from) ? to : from;
        }
    }

    private static final Map<UUID, Trade> TRADES = new HashMap<>();

    private PowerTrades() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(PowerTrades::onInteract);
        gameBus.addListener(PowerTrades::onTick);
        gameBus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) cancel(sp, "awakened.trade.cancelled");
        });
    }

    /** A trade screen action from {@code player}, aimed at {@code partner}. */
    public static void handle(ServerPlayer player, int action, UUID partnerId) {
        if (player == null) return;
        MinecraftServer server = player.level().getServer();
        if (!TradeRule.allowed(server)) {
            cancel(player, "awakened.trade.reason.disabled");
            return;
        }
        ServerPlayer partner = server.getPlayerList().getPlayer(partnerId);
        Trade trade = TRADES.get(player.getUUID());
        if (action == TradeActionPayload.SEND) {
            offer(player, partner);
            return;
        }
        // Every other action must belong to the player's trade with this partner.
        if (trade == null || !trade.other(player.getUUID()).equals(partnerId)) {
            send(player, TradeScreenPayload.closed());
            return;
        }
        if (action == TradeActionPayload.CANCEL || partner == null) {
            cancel(player, "awakened.trade.cancelled");
        } else if (action == TradeActionPayload.ACCEPT) {
            if (trade.stage != TradeScreenPayload.STAGE_REVIEW || !trade.to.equals(player.getUUID())) return;
            String why = refusal(player, partner);
            if (why != null) {
                cancel(player, why);
                return;
            }
            trade.stage = TradeScreenPayload.STAGE_FINAL;
            trade.expires = server.getTickCount() + EXPIRY;
            show(player, partner, trade, FINAL_ARM);
            show(partner, player, trade, FINAL_ARM);
        } else if (action == TradeActionPayload.CONFIRM && trade.stage == TradeScreenPayload.STAGE_FINAL) {
            if (trade.from.equals(player.getUUID())) trade.fromReady = true;
            else trade.toReady = true;
            if (!trade.fromReady || !trade.toReady) {
                show(player, partner, trade, 0);
                show(partner, player, trade, 0);
                return;
            }
            String why = refusal(player, partner);
            if (why != null) {
                cancel(player, why);
                return;
            }
            end(trade);
            send(player, TradeScreenPayload.closed());
            send(partner, TradeScreenPayload.closed());
            PowerService.tradePowers(player, partner);
        }
    }

    /** /awakened trade review: show the offer made to the player. */
    public static void review(ServerPlayer player) {
        Trade trade = TRADES.get(player.getUUID());
        ServerPlayer from = trade == null ? null : player.level().getServer().getPlayerList().getPlayer(trade.from);
        if (from == null || !trade.to.equals(player.getUUID()) || trade.stage != TradeScreenPayload.STAGE_REVIEW) {
            player.displayClientMessage(Component.translatable("awakened.trade.none"), false);
            return;
        }
        show(player, from, trade, REVIEW_ARM);
    }

    /** /awakened trade decline: reject the offer made to the player. */
    public static void decline(ServerPlayer player) {
        Trade trade = TRADES.get(player.getUUID());
        if (trade == null || !trade.to.equals(player.getUUID())) {
            player.displayClientMessage(Component.translatable("awakened.trade.none"), false);
            return;
        }
        cancel(player, "awakened.trade.declined");
    }

    /** /awakened trade cancel: withdraw the player's own offer. */
    public static void cancelByCommand(ServerPlayer player) {
        Trade trade = TRADES.get(player.getUUID());
        if (trade == null || !trade.from.equals(player.getUUID())) {
            player.displayClientMessage(Component.translatable("awakened.trade.none"), false);
            return;
        }
        cancel(player, "awakened.trade.cancelled");
    }

    /** Sneak-use on another player opens the proposal screen. */
    private static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getTarget() instanceof ServerPlayer partner)
                || event.getHand() != InteractionHand.MAIN_HAND || !player.isShiftKeyDown()
                || !player.getMainHandItem().isEmpty() || !TradeRule.allowed(player.level().getServer())) return;
        event.setCanceled(true);
        String why = refusal(player, partner);
        if (why != null) {
            player.displayClientMessage(Component.translatable(why), true);
            return;
        }
        PowerData mine = PowerService.data(player), theirs = PowerService.data(partner);
        send(player, new TradeScreenPayload(TradeScreenPayload.STAGE_PROPOSE, partner.getUUID(),
                partner.getName().getString(), mine.powerId(), theirs.powerId(),
                mine.masteryLevel(), theirs.masteryLevel(), false, false, PROPOSE_ARM));
    }

    /** The proposal was sent: record the offer and tell the partner. */
    private static void offer(ServerPlayer player, @Nullable ServerPlayer partner) {
        String why = partner == null ? "awakened.trade.reason.offline" : refusal(player, partner);
        if (why != null) {
            player.displayClientMessage(Component.translatable(why), false);
            return;
        }
        Trade trade = new Trade(player.getUUID(), partner.getUUID());
        trade.expires = player.level().getServer().getTickCount() + EXPIRY;
        TRADES.put(trade.from, trade);
        TRADES.put(trade.to, trade);
        player.displayClientMessage(Component.translatable("awakened.trade.sent", partner.getName()), false);
        partner.displayClientMessage(Component.translatable("awakened.trade.offer", player.getName()), false);
    }

    /** Why these two can't trade now (a translation key), or null. */
    @Nullable
    private static String refusal(ServerPlayer player, ServerPlayer partner) {
        if (player == partner) return "awakened.trade.reason.self";
        PowerData a = PowerService.data(player), b = PowerService.data(partner);
        if (!a.hasPower() || !b.hasPower()) return "awakened.trade.reason.no_power";
        if (a.powerId().equals(b.powerId())) return "awakened.trade.reason.same_power";
        Trade ta = TRADES.get(player.getUUID()), tb = TRADES.get(partner.getUUID());
        // Players already in a trade are busy, unless it is this very trade.
        if (ta != tb) return "awakened.trade.reason.busy";
        if (ta == null && (player.level() != partner.level() || player.distanceTo(partner) > REACH)) {
            return "awakened.trade.reason.too_far";
        }
        return null;
    }

    /** Ends the player's trade: both screens close and the other side hears {@code reasonKey}. */
    private static void cancel(ServerPlayer player, String reasonKey) {
        Trade trade = TRADES.get(player.getUUID());
        if (trade == null) return;
        end(trade);
        send(player, TradeScreenPayload.closed());
        ServerPlayer other = player.level().getServer().getPlayerList().getPlayer(trade.other(player.getUUID()));
        if (other != null) {
            send(other, TradeScreenPayload.closed());
            other.displayClientMessage(Component.translatable(reasonKey, player.getName()), false);
        }
    }

    private static void end(Trade trade) {
        TRADES.remove(trade.from, trade);
        TRADES.remove(trade.to, trade);
    }

    private static void onTick(ServerTickEvent.Post event) {
        if (TRADES.isEmpty()) return;
        MinecraftServer server = event.getServer();
        long now = server.getTickCount();
        for (Trade trade : new HashSet<>(TRADES.values())) {
            if (now < trade.expires) continue;
            end(trade);
            for (UUID id : new UUID[] {trade.from, trade.to}) {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                if (p == null) continue;
                send(p, TradeScreenPayload.closed());
                p.displayClientMessage(Component.translatable("awakened.trade.expired"), false);
            }
        }
    }

    /** The trade screen as {@code viewer} sees it. */
    private static void show(ServerPlayer viewer, ServerPlayer partner, Trade trade, int armTicks) {
        PowerData mine = PowerService.data(viewer), theirs = PowerService.data(partner);
        boolean viewerFrom = trade.from.equals(viewer.getUUID());
        send(viewer, new TradeScreenPayload(trade.stage, partner.getUUID(), partner.getName().getString(),
                mine.powerId(), theirs.powerId(), mine.masteryLevel(), theirs.masteryLevel(),
                viewerFrom ? trade.fromReady : trade.toReady, viewerFrom ? trade.toReady : trade.fromReady, armTicks));
    }

    private static void send(ServerPlayer player, TradeScreenPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }
}
