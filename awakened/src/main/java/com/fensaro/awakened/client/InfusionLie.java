package com.fensaro.awakened.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Pose;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-only lie for the infusion: keeps the local player in a forced
 * {@link Pose#SLEEPING} pose with a pinned body and head yaw.
 * <ul>
 *   <li>{@link #set} writes {@link LocalPlayer#setForcedPose(Pose)}, switching the forced
 *       sleeping pose on or off.</li>
 *   <li>{@link #onClientTick} re-applies the pose and pins the body and head yaw every
 *       tick after the level ticks ({@link ClientTickEvent.Post}) while the lie is active,
 *       and drops the lie once there is no local player.</li>
 * </ul>
 */
public final class InfusionLie {
    private static boolean active;
    private static float bodyYaw;

    private InfusionLie() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(InfusionLie::onClientTick);
    }

    /**
     * Puts the local player into or out of the forced {@link Pose#SLEEPING} lie at
     * {@code yaw} ({@code Entity#getYRot} convention).
     */
    public static void set(boolean active, float yaw) {
        InfusionLie.active = active;
        InfusionLie.bodyYaw = yaw;
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a local player only the fields change, and the next tick then finds no player
        // and drops the lie again.
        if (player != null) player.setForcedPose(active ? Pose.SLEEPING : null);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        if (!active) return;
        LocalPlayer player = Minecraft.getInstance().player;
        // Once the player is gone the lie is dropped, so it is not re-applied to a later player.
        if (player == null) {
            active = false;
            return;
        }
        // Re-asserted every tick after the level ticks, so the pose and yaw hold even if something
        // changed them during the tick. Body and head share the one yaw.
        player.setForcedPose(Pose.SLEEPING);
        player.setYBodyRot(bodyYaw);
        player.setYHeadRot(bodyYaw);
    }
}
