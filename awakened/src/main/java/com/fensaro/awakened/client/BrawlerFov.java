package com.fensaro.awakened.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

/**
 * Brawler's FOV: a short kick on a bullseye and a slight widening with speed.
 */
public final class BrawlerFov {

    private static final float BASE_FOV = 70f;

    private BrawlerFov() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(BrawlerFov::onComputeFov);
    }

    private static void onComputeFov(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || event.getPlayer() != mc.player) return;
        if (!"brawler".equals(ClientPowerState.get().powerId())) return;

        float modifier = event.getNewFovModifier();

        // The bullseye kick: 400 ms, easing out quadratically.
        long age = BrawlerComboState.fovKickAge(Util.getMillis());
        if (age >= 0 && age < 400L) {
            float t = 1f - age / 400f;
            // Peak multiplier 1.0571, about 4° more on a 70° field, easing to 1 as t falls.
            modifier *= 1f + 0.057142857f * t * t;
        }

        // Widen with speed, from 0.5 up to 0.72 blocks per tick.
        Vec3 v = mc.player.getDeltaMovement();
        // Upward motion counts but falling does not, since a negative y never beats the horizontal
        // distance.
        double speed = Math.max(v.horizontalDistance(), v.y);
        // Example: speed 0.61 gives widen 0.5 and a modifier × 1.05.
        float widen = (float) Mth.clamp(
                (speed - 0.5) / (0.72 - 0.5),
                0.0, 1.0);
        if (widen > 0f) {
            modifier *= 1f + 0.1f * widen;
        }

        event.setNewFovModifier(modifier);
    }
}
