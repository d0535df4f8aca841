/*
 * Holds the local player's FOV modifier at 1.0 while their power id is "scaler" and their movement
 * speed attribute carries the MassLeapAbility brace modifier, so that speed change does not alter
 * the view. Other players and other powers keep the normal FOV result.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.content.scaler.MassLeapAbility;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

public final class ScalerFov {

    private ScalerFov() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(ScalerFov::onComputeFov);
    }

    private static void onComputeFov(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || event.getPlayer() != mc.player) return;
        if (!"scaler".equals(ClientPowerState.get().powerId())) return;
        AttributeInstance speed = mc.player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null && speed.hasModifier(MassLeapAbility.BRACE_SLOW_ID)) {
            event.setNewFovModifier(1.0f);
        }
    }
}
