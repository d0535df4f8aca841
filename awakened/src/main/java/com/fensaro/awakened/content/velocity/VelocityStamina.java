/*
 * Turns a per-second stamina cost into a per-tick sustained drain and reports whether the player
 * could pay it.
 */
package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.stamina.StaminaSystem;

import net.minecraft.server.level.ServerPlayer;

public final class VelocityStamina {

    private static final float TICKS_PER_SECOND = 20f;

    private VelocityStamina() {
    }

    public static boolean drainPerSecond(ServerPlayer player, float perSecond) {
        if (player == null || perSecond <= 0f) return true;
        PowerData data = PowerService.data(player);
        if (data.infiniteStamina()) return true;
        // The cost is divided by 20 ticks, so 5 per second drains 0.25 per tick. A positive result
        // counts as paid.
        return StaminaSystem.drainSustained(data, player.level().getGameTime(),
                perSecond / TICKS_PER_SECOND) > 0f;
    }
}
