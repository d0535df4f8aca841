/*
 * Each client tick, writes into PhaseState whether the local player has a phase source and whether
 * it has a full one, keyed by player id. Logout clears the client phase state.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.core.PhaseState;

public final class PhaseClientFlag {

    private PhaseClientFlag() {}

    public static void register(net.neoforged.bus.api.IEventBus gameBus) {
        gameBus.addListener(PhaseClientFlag::onTick);

        gameBus.addListener(PhaseClientFlag::onLoggingOut);
    }

    private static void onTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        var p = net.minecraft.client.Minecraft.getInstance().player;
        // With no player, such as on the title screen, the flags are left unchanged.
        if (p != null) {
            PhaseState.setClient(p.getId(), PhaseState.clientSource(p) != null);
            PhaseState.setClientFull(p.getId(), PhaseState.clientFullSource(p));
        }
    }

    private static void onLoggingOut(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        PhaseState.clearClient();
    }
}
