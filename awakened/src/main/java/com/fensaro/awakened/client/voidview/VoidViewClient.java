package com.fensaro.awakened.client.voidview;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client wiring for the void view: the sphere renderer, and dropping every open window when the player leaves
 * the world or changes level (window owners are entity ids, which mean nothing in another level).
 */
public final class VoidViewClient {

    private static ClientLevel lastLevel;

    private VoidViewClient() {}

    public static void register(IEventBus gameBus) {
        VoidViewRenderer.register(gameBus);
        gameBus.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> closeAll());
        gameBus.addListener((ClientTickEvent.Pre e) -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != lastLevel) {
                closeAll();
                lastLevel = level;
            }
        });
    }

    private static void closeAll() {
        VoidView.spheres().clear();
    }
}
