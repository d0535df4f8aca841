package com.fensaro.awakened.client;

import com.fensaro.awakened.core.PhaseState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Client half of {@link PhaseState}'s shared flag: mirrors every tick whether the local
 *  player is phasing into {@link PhaseState#setClient}. */
public final class PhaseClientFlag {
    private PhaseClientFlag() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(PhaseClientFlag::onTick);
        gameBus.addListener(PhaseClientFlag::onLoggingOut);
    }

    private static void onTick(ClientTickEvent.Post event) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Rewritten every tick from the current source, so the flag clears as soon as the source
        // goes. With no player nothing is written.
        if (p != null) PhaseState.setClient(p.getId(), PhaseState.clientSource(p) != null);
    }

    /** Forget the client phase flags on disconnect, so they cannot bleed into the next
     *  server we join. */
    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the stored flags on disconnect.
        PhaseState.clearClient();
    }
}
