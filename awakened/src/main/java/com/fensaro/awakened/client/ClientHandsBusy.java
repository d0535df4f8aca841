package com.fensaro.awakened.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The "hands are busy with an ability" guard, kept on the casting player's own
 * screen.
 *
 * <p>While it is set, the right-click item and item-use start events are cancelled
 * client-side for the local player, and a short notice says why.
 */
public final class ClientHandsBusy {
    /** The notice re-sent when a suppressed action is retried, in ticks (one line on the action bar, not spam). */
    private static final int NOTICE_INTERVAL = 20;

    private static boolean busy;
    /**
     * MIN_VALUE makes the first notice always pass the interval check. For example, with tickCount
     * 0 the gap is 2147483648.
     */
    private static int lastNotice = Integer.MIN_VALUE;

    private ClientHandsBusy() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(ClientHandsBusy::onUseStart);
        gameBus.addListener(ClientHandsBusy::onRightClickItem);
        gameBus.addListener(ClientHandsBusy::onLoggingOut);
    }

    public static boolean isBusy() {
        return busy;
    }

    public static void setBusy(boolean on) {
        // Clearing the flag only lifts the block. It does not resume an item use that
        // setBusy(true) stopped.
        ClientHandsBusy.busy = on;

        // Stop any item already in use (a bow being drawn, food being eaten).
        LocalPlayer player = Minecraft.getInstance().player;
        // This only runs on turning the guard on. An item use already in progress would otherwise
        // bypass the start-event cancel.
        if (on && player != null) {
            player.stopUsingItem();
        }
    }

    /** Blocks starting to use an item. */
    private static void onUseStart(LivingEntityUseItemEvent.Start event) {
        if (blocked(event.getEntity())) {
            event.setCanceled(true);
            ClientHandsBusy.notice();
        }
    }

    private static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (blocked(event.getEntity())) {
            event.setCanceled(true);
            ClientHandsBusy.notice();
        }
    }

    /** The guard covers only the local player's own hands — never anyone else's. */
    private static boolean blocked(LivingEntity entity) {
        // Use events also fire for other entities in the client world. The identity check keeps
        // only the local player's own actions blocked.
        return ClientHandsBusy.busy
                && entity instanceof LocalPlayer
                && entity == Minecraft.getInstance().player;
    }

    /** The flag is client-only state; a session never carries it across worlds. */
    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // lastNotice is not reset here, and tickCount restarts with the new player.
        ClientHandsBusy.busy = false;
    }

    /** Says why nothing happened — but not once per frame of held right-click. */
    private static void notice() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        int now = player.tickCount;
        // The long cast stops the subtraction overflowing. With lastNotice at MIN_VALUE, an int
        // result would wrap negative and suppress the first notice.
        if (now >= ClientHandsBusy.lastNotice && (long) now - ClientHandsBusy.lastNotice < NOTICE_INTERVAL) {
            return;
        }
        ClientHandsBusy.lastNotice = now;
        // true sends it to the action bar, so repeats replace one line instead of filling chat.
        player.displayClientMessage(Component.translatable("awakened.feedback.hands_busy"), true);
    }
}
