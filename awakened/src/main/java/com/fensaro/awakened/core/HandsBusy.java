package com.fensaro.awakened.core;

import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.net.HandsBusyPayload;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Blocks item use while the player's power occupies their hands. */
public final class HandsBusy {
    // Players whose client has been told their hands are busy. Set on the busy edge, cleared on the
    // idle edge and on logout.
    private static final Set<UUID> NOTIFIED = new HashSet<>();

    private HandsBusy() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(HandsBusy::onUseStart);
        gameBus.addListener(HandsBusy::onRightClickItem);
        gameBus.addListener(HandsBusy::onLogout);
    }

    /** A player is hands-bound if they're awakened and their current power says it occupies
     *  their hands (see {@link Power#occupiesHands}). */
    public static boolean busy(ServerPlayer player) {
        PowerData data = AwakenedAttachments.get(player);
        if (!data.awakened()) return false;
        // An unknown power id counts as not busy.
        Power power = PowerRegistry.get(data.powerId());
        return power != null && power.occupiesHands(player);
    }

    /**
     * Called once per tick. Acts only when the busy state changes: on the busy edge it stops any
     * in-progress item use, and on either edge it sends the new state to the client.
     */
    public static void syncTick(ServerPlayer player) {
        // A player missing from NOTIFIED counts as idle, so an idle player is sent nothing until
        // they first become busy.
        boolean now = busy(player);
        boolean wasNotified = NOTIFIED.contains(player.getUUID());
        if (now == wasNotified) return;
        if (now) {
            NOTIFIED.add(player.getUUID());
            // The event hooks only block new uses; a use already in progress, such as a drawn bow,
            // must be stopped here.
            player.stopUsingItem();
        } else {
            NOTIFIED.remove(player.getUUID());
        }
        // Tell the client the hands' new state.
        PacketDistributor.sendToPlayer(player, new HandsBusyPayload(now));
    }

    private static void onUseStart(LivingEntityUseItemEvent.Start event) {
        // Cancelling at use start stops held-use items.
        if (blocked(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    private static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // This catches items that act right away on right-click without starting a use.
        if (blocked(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    private static boolean blocked(LivingEntity entity) {
        // Only server players are checked, so on the logical client these listeners never cancel
        // anything.
        return entity instanceof ServerPlayer player && busy(player);
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // After a rejoin the player starts as idle, so the next busy edge is sent again.
        NOTIFIED.remove(event.getEntity().getUUID());
    }
}
