package com.fensaro.awakened.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

/**
 * While a sun-powered local player has Slowness, the FOV modifier is kept neutral so the vanilla
 * slowness FOV change doesn't apply. Otherwise FOV is untouched.
 */
public final class SunFov {
    private SunFov() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(SunFov::onComputeFov);
    }

    private static void onComputeFov(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Other players' FOV events are ignored.
        if (mc.player == null || event.getPlayer() != mc.player) {
            return;
        }
        if (!"sun".equals(ClientPowerState.get().powerId())) {
            return;
        }
        if (!mc.player.hasEffect(MobEffects.SLOWNESS)) {
            return;
        }
        // This replaces the whole modifier, so every other FOV change on that frame is dropped
        // too, not only Slowness's.
        event.setNewFovModifier(1.0F); // neutral, ignoring the vanilla slowness FOV change
    }
}
