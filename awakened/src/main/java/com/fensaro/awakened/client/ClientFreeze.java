package com.fensaro.awakened.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Locks the local player's view while frozen: the yaw and pitch are captured on the
 * first camera update after the freeze starts and re-applied on every one after.
 */
public final class ClientFreeze {
    private static boolean frozen;
    private static boolean captured;
    private static float yaw;
    private static float pitch;

    private ClientFreeze() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(ClientFreeze::onCameraAngles);
        gameBus.addListener(ClientFreeze::onLoggingOut);
    }

    /** Clears the freeze when leaving the world, so it does not carry into the next session. */
    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // This only resets when frozen, so leaving the world unfrozen does not touch TimeStopFx.
        if (frozen) {
            ClientFreeze.setFrozen(false);
        }
    }

    public static boolean isFrozen() {
        return frozen;
    }

    /** Turns the freeze on or off; the view angles are captured afresh on the next camera update. */
    public static void setFrozen(boolean on) {
        frozen = on;
        // Each toggle re-captures, so a new freeze locks onto the current view, not a stale one.
        captured = false;
        // The visual effect follows the freeze flag exactly, on and off.
        TimeStopFx.setActive(on);
    }

    private static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (!ClientFreeze.frozen || player == null) {
            return;
        }
        // This captures once per freeze. Later updates only re-apply the stored angles.
        if (!ClientFreeze.captured) {
            ClientFreeze.yaw = player.getYRot();
            ClientFreeze.pitch = player.getXRot();
            ClientFreeze.captured = true;
        }
        // Overdriving both rotations keeps mouse deltas from drifting the aim.
        player.setYRot(ClientFreeze.yaw);
        player.setXRot(ClientFreeze.pitch);
        // The previous-tick values are pinned too, otherwise render interpolation between old and
        // new rotation would jitter the view.
        player.yRotO = ClientFreeze.yaw;
        player.xRotO = ClientFreeze.pitch;
        // Head and body are locked as well so the player model does not turn in third person.
        player.setYHeadRot(ClientFreeze.yaw);
        player.yHeadRotO = ClientFreeze.yaw;
        player.setYBodyRot(ClientFreeze.yaw);
        player.yBodyRotO = ClientFreeze.yaw;
        event.setYaw(ClientFreeze.yaw);
        event.setPitch(ClientFreeze.pitch);
    }
}
