/*
 * Only runs once register has been called with the game bus, and on each post-tick reads
 * MeldHidden and writes PhaseState under the same entity id.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.core.PhaseState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Copies the local player's meld-hidden flag into {@link PhaseState}'s client view every client tick.
 */
public final class ShadowMeldGlide {

    private ShadowMeldGlide() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(ShadowMeldGlide::onTick);
    }

    private static void onTick(ClientTickEvent.Post event) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player there is no id to look up or store, so the tick does nothing.
        if (player == null) {
            return;
        }
        PhaseState.setClient(player.getId(), MeldHidden.isHidden(player.getId()));
    }
}
