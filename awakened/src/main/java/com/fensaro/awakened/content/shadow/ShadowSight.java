package com.fensaro.awakened.content.shadow;

import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.PassiveToggle;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** Shadow Sight — a toggle passive that keeps the player's eyes in the dark.
 *  While on, the player holds a hidden ambient Night Vision, refreshed periodically.
 *  Turning it off, suppression and replacement all converge on {@link #clear}. */
public final class ShadowSight {

    public static final PassiveToggle TOGGLE = new PassiveToggle(
            "shadow_sight", "awakened.screen.setting_shadow_sight",
            "awakened.screen.setting_shadow_sight_desc", true);

    /** Ghost-effect length per refresh. Short enough that a missed clear
     *  lifts itself within 20 seconds. */
    private static final int DURATION = 400;
    /** Re-apply cadence — well inside the duration, so the effect never lapses. */
    private static final int REFRESH_TICKS = 20;

    private ShadowSight() {}

    public static void tick(ServerPlayer player, PowerData data) {
        // Acts only once every 20 ticks, which also limits how often clear runs while the toggle
        // is off.
        if (player.tickCount % REFRESH_TICKS != 0) return;
        if (TOGGLE.enabled(data)) {
            MobEffectInstance present = player.getEffect(MobEffects.NIGHT_VISION);
            // A real Night Vision (potion, beacon) is never ours to
            // overwrite, or we'd quietly eat its expiry too.
            if (present != null && !isOurs(present)) return;
            // The ambient, hidden and no-icon flags are the mark that isOurs checks for.
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION,
                    DURATION, 0, true, false, false));
        } else {
            clear(player);
        }
    }

    /** Lift the ghost effect if it's ours. Called when the toggle turns off
     *  and when the power is suppressed or replaced. */
    public static void clear(ServerPlayer player) {
        MobEffectInstance present = player.getEffect(MobEffects.NIGHT_VISION);
        if (present != null && isOurs(present))
            player.removeEffect(MobEffects.NIGHT_VISION);
    }

    private static boolean isOurs(MobEffectInstance instance) {
        // Recognised by flags and by a duration of at most 400. Any effect with the same flags and
        // a duration that short counts as ours.
        return instance.isAmbient() && !instance.isVisible()
                && instance.getDuration() <= DURATION;
    }
}
