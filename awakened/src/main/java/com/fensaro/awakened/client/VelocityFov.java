package com.fensaro.awakened.client;

import com.fensaro.awakened.content.velocity.VelocityVisualState;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

/**
 * Caps the FOV widening from speed while the local Velocity player is in overdrive, so it stops at the widening of
 * {@link #MAX_SPEED_FACTOR}.
 */
public final class VelocityFov {

    /**
     * The speed factor whose FOV widening is the most allowed.
     */
    private static final float MAX_SPEED_FACTOR = 1.25f;

    private VelocityFov() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(VelocityFov::onComputeFov);
    }

    private static void onComputeFov(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the local player's own FOV is touched.
        if (mc.player == null || event.getPlayer() != mc.player) return;
        // The constant comes first in equals, so a null power id reads as not Velocity.
        if (!"velocity".equals(ClientPowerState.get().powerId())
                || !VelocityVisualState.of(mc.player).overdrive()) return;

        // The speed factor from the movement-speed attribute against the walking speed.
        float walking = mc.player.getAbilities().getWalkingSpeed();
        // A walking speed of zero or less would divide by zero, so the FOV is left alone.
        if (walking <= 0f) return;
        // With walking speed 0.1 and an attribute of 0.3, this gives (3 + 1) / 2 = 2.0. The
        // modifier is then scaled by 1.25 / 2.0 = 0.625.
        float speedFactor = ((float) mc.player.getAttributeValue(Attributes.MOVEMENT_SPEED) / walking + 1.0f) / 2.0f;
        if (speedFactor <= MAX_SPEED_FACTOR) return;

        // Scale the FOV modifier back down to the cap, then blend between no change and that by the FOV-effect setting.
        float capped = event.getFovModifier() * (MAX_SPEED_FACTOR / speedFactor);
        double effectScale = mc.options.fovEffectScale().get();
        // An effect scale of 0 gives 1.0, meaning no change. An effect scale of 1 gives the full
        // capped modifier.
        event.setNewFovModifier((float) Mth.lerp(effectScale, 1.0d, capped));
    }
}
