/*
 * Holds the local player's FOV modifier at 1.0, the unscaled view, whenever the Ruin grip ROOT_ID
 * modifier is on their movement speed attribute, so that speed change does not alter their view.
 * Events for other players are left untouched.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.content.ruin.RuinGripAbility;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

public final class RuinGripClient {
    private RuinGripClient() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(RuinGripClient::onComputeFov);
    }

    private static void onComputeFov(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || event.getPlayer() != mc.player) return;
        AttributeInstance speed = mc.player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null && speed.getModifier(RuinGripAbility.ROOT_ID) != null) {
            event.setNewFovModifier(1.0f);
        }
    }
}
