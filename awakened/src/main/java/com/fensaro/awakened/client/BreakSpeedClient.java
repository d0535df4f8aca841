/*
 * Lets the local player's power rewrite its predicted block-break speed. On each break-speed event
 * it reads the power from client state, and skips players who are not awakened, have an
 * unregistered power id or are suppressed.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.core.PowerSuppression;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Client side of power-dependent block breaking: lets the local player's
 * power modify its predicted break speed.
 */
public final class BreakSpeedClient {

    private BreakSpeedClient() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(BreakSpeedClient::onBreakSpeed);
    }

    private static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        Player player = event.getEntity();
        // Events for other players are ignored; only the local prediction is adjusted.
        if (player == null || player != Minecraft.getInstance().player) return;
        ClientPowerState state = ClientPowerState.get();
        if (!state.awakened()) return;
        Power power = PowerRegistry.get(state.powerId());
        if (power == null || PowerSuppression.isSuppressed(player)) return;
        float modified = power.modifyBreakSpeed(player, event.getNewSpeed());
        // The speed is written back only when the power changed it.
        if (modified != event.getNewSpeed()) {
            event.setNewSpeed(modified);
        }
    }
}
