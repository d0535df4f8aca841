package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.PassiveToggle;
import com.fensaro.awakened.core.power.PassiveToggleService;
import com.fensaro.awakened.core.progression.AbilityScaling;

import net.minecraft.server.level.ServerPlayer;

/**
 * OVERDRIVE — the Velocity power's passive toggle.
 * <ul>
 *   <li>While ON: a gear-scaled sprint speed bonus, step assist, fall-damage cut
 *       and attack-speed bonus (see {@link OverdriveControl#tick}).</li>
 *   <li>Sprinting while ON earns Momentum; its gears unlock further passives.</li>
 *   <li>Casting it is free (no cooldown).</li>
 * </ul>
 *
 * <p>The passive effects live in {@link OverdriveControl}; this class owns only the
 * toggle itself.
 */
public final class OverdriveAbility extends Ability {

    public static final PassiveToggle TOGGLE = new PassiveToggle(
            "velocity_overdrive", "awakened.screen.setting_velocity_overdrive",
            "awakened.screen.setting_velocity_overdrive_desc", true);

    public OverdriveAbility() {
        super("overdrive", 0f, 0);
    }

    /** Is passive OVERDRIVE active? */
    public static boolean isOn(PowerData data) {
        return TOGGLE.enabled(data);
    }

    /** Set OVERDRIVE to exactly {@code on}. No-op when already in the requested state. */
    public static void set(ServerPlayer player, boolean on) {
        // Toggles only when the current state differs from the requested one.
        if (player != null && isOn(PowerService.data(player)) != on) {
            PassiveToggleService.toggle(player, TOGGLE.key());
        }
    }

    @Override
    public boolean activate(ServerPlayer player) {
        PassiveToggleService.toggle(player, TOGGLE.key());

        // Apply / remove the modifiers immediately rather than waiting a tick.
        PowerData data = PowerService.data(player);
        // Runs after the toggle so the modifiers match the new state within this same call.
        OverdriveControl.tick(player, data);

        // Turning it on plays a burst in the chosen gear; turning it off plays nothing.
        if (isOn(data)) {
            // The burst shows the chosen gear, not the earned one.
            VelocityFx.gearBurst(player.level(), player, Momentum.chosenGear(data));
        }
        // Syncs after the modifier pass so the visual state carries the new toggle state.
        VelocityVisualState.sync(player);
        return true; // free, no cooldown
    }

    @Override
    public String activationAnimation(ServerPlayer player) {
        return null; // a passive toggle has no cast pose
    }

    @Override
    public String costLabel() {
        return "free";
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of()
                .boosts("speed_bonus")
                .build();
    }

    @Override
    public void clearPlayer(ServerPlayer player) {
        // Drop every modifier and piece of per-player Velocity state this toggle drives.
        OverdriveControl.clear(player);
        // Velocity's per-player state is cleared before the base class's own cleanup.
        Gearbox.clearDemands(player);
        VelocityPower.forgetMomentumSync(player);
        VelocityVisualState.clear(player);
        EchoCadence.forget(player);
        super.clearPlayer(player);
    }
}
