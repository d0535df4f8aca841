/*
 * Widens the local player's field of view while an aerokinetic player is surfing or force-gliding,
 * scaling the widening with movement speed.
 */
package com.fensaro.awakened.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

public final class AeroFov {
    private static final double START = 0.45;
    private static final double FULL = 1.35;
    private static final float MAX_WIDEN = 0.18F;

    private AeroFov() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(AeroFov::onComputeFov);
    }

    private static void onComputeFov(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the event for the local player is changed; FOV events for other players pass
        // through untouched.
        if (mc.player == null || event.getPlayer() != mc.player) {
            return;
        }
        if (!"aerokinetic".equals(ClientPowerState.get().powerId()) || !AeroSurfController.ridingLocal()) {
            return;
        }
        Vec3 v = mc.player.getDeltaMovement();
        double speed = v.length();
        // Speed is mapped linearly from START to FULL onto 0..1. For example, speed 0.9 gives t =
        // 0.45 / 0.9 = 0.5, which multiplies the modifier by 1.09. At 1.35 or faster the widening
        // reaches its 18% cap.
        float t = (float) Mth.clamp((speed - START) / (FULL - START), 0.0, 1.0);
        if (t <= 0.0F) {
            return;
        }
        event.setNewFovModifier(event.getNewFovModifier() * (1.0F + MAX_WIDEN * t));
    }
}
