/*
 * Keeps or clears the Night Vision passive each tick according to the player's shadow_sight
 * setting, and clears it when the power is suppressed or replaced.
 */
package com.fensaro.awakened.content.shadow;

import com.fensaro.awakened.core.QuietEffect;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.PassiveToggle;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;

/**
 * Shadow passive — sight in the dark. Keeps Night Vision on while the toggle
 * is enabled and clears it otherwise.
 */
public final class ShadowSight {

    /** Player setting that turns the passive Night Vision on or off. */
    public static final PassiveToggle TOGGLE = new PassiveToggle(
            "shadow_sight", "awakened.screen.setting_shadow_sight", "awakened.screen.setting_shadow_sight_desc", true);

    /**
     * Duration and refresh interval in ticks, passed to the QuietEffect that manages Night Vision.
     */
    private static final int DURATION = 400;
    private static final int REFRESH_TICKS = 20;

    private static final QuietEffect SIGHT = new QuietEffect(MobEffects.NIGHT_VISION, DURATION, REFRESH_TICKS);

    private ShadowSight() {
    }

    public static void tick(ServerPlayer player, PowerData data) {
        // The setting is read on every call, so switching it off removes Night Vision on the next
        // tick.
        boolean active = TOGGLE.enabled(data);
        if (active) {
            SIGHT.keep(player);
        } else {
            SIGHT.clear(player);
        }
    }

    public static void clear(ServerPlayer player) {
        SIGHT.clear(player);
    }
}
