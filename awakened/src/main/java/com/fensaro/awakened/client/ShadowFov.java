package com.fensaro.awakened.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

/**
 * Keeps the field of view unchanged while a Shadow player has Slowness, so the slow does not also
 * narrow the view.
 */
public final class ShadowFov {
    private ShadowFov() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(ShadowFov::onComputeFov);
    }

    private static void onComputeFov(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the local player's own FOV event is touched.
        if (mc.player == null || event.getPlayer() != mc.player) {
            return;
        }
        if (!"shadow".equals(ClientPowerState.get().powerId())) {
            return;
        }
        if (!mc.player.hasEffect(MobEffects.SLOWNESS)) {
            return;
        }
        // This replaces the whole modifier, so sprinting and other speed changes also stop
        // affecting the FOV while slowed.
        event.setNewFovModifier(1.0f);
    }
}
