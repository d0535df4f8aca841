/*
 * Builds the radial ability wheel for a power and fires the chosen slot. Each option shows the
 * ability's lock state, a cost or cooldown line, and whether it is usable now. Firing records the
 * slot and power id so that a later quick tap through fireLast repeats the same ability, then
 * tells the server about the new active slot before sending the press.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.client.screen.RadialWheelScreen;
import com.fensaro.awakened.core.net.SetActiveSlotPayload;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class AbilityWheel {
    /**
     * Together with lastPowerId, this remembers the last slot fired; a value of -1 means nothing
     * has been fired yet.
     */
    private static int lastSlot = -1;
    private static String lastPowerId;

    private AbilityWheel() {
    }

    public static RadialWheelScreen create(Power power) {
        var state = ClientPowerState.get();
        int mastery = state.masteryLevel();
        boolean infinite = state.infiniteStamina();
        float stamina = state.stamina();
        int tapSlot = tapSlot(power);

        List<RadialWheelScreen.RadialOption> options = new ArrayList<>();
        for (int slot = 0; slot < power.abilityCount(); slot++) {
            Ability ability = power.ability(slot);
            if (ability == null) {
                continue;
            }
            // A locked ability gets no detail line and shows its unlock level instead.
            boolean locked = mastery < ability.unlockLevel();
            boolean affordable = infinite || stamina >= ability.staminaCost();
            int cooling = state.cooldownLeft(slot);
            // One cost slot: the full cost when it's all you need to know, a cooldown the moment it matters.
            var detail = locked ? null
                    : cooling > 0
                            ? Component.translatable("awakened.hud.cooldown_short", (cooling + 19) / 20)
                            : Component.literal(costLabel(ability));
            options.add(new RadialWheelScreen.RadialOption(
                    AbilityIcons.of(ability.id()),
                    power.themeColor(),
                    ability.displayName(Minecraft.getInstance().player),
                    locked,
                    locked ? Component.literal("Lv " + ability.unlockLevel()) : null,
                    slot == tapSlot,
                    slot,
                    detail,
                    affordable && cooling <= 0));
        }

        return new RadialWheelScreen(
                Component.translatable("awakened.ability_wheel.title"),
                options,
                AbilityWheel::fire,
                AwakenedKeybinds.ACTIVATE,
                tapSlot);
    }

    public static void fire(int slot) {
        Minecraft mc = Minecraft.getInstance();
        Power power = power();
        Ability ability = power == null ? null : power.ability(slot);
        if (ability == null || mc.player == null) {
            return;
        }
        // The slot is stored before any packet is sent, so fireLast repeats it even if the server
        // rejects the press.
        lastSlot = slot;
        lastPowerId = power.id();
        ClientInputHandler.send(new SetActiveSlotPayload(slot));
        ClientInputHandler.sendPress(mc, ability, slot);
    }

    public static void fireLast(Power power) {
        fire(tapSlot(power));
    }

    private static int tapSlot(Power power) {
        // The remembered slot is reused only while it is still in range and belongs to the same
        // power.
        if (lastSlot < 0 || lastSlot >= power.abilityCount() || !power.id().equals(lastPowerId)) {
            // Otherwise the active slot is used, raised to 0 and capped at the last index, e.g.
            // active slot 4 with 3 abilities gives 2.
            return Math.min(Math.max(0, ClientPowerState.get().activeSlot()), power.abilityCount() - 1);
        }
        return lastSlot;
    }

    static Power power() {
        var state = ClientPowerState.get();
        return state.awakened() ? PowerRegistry.get(state.powerId()) : null;
    }

    private static String costLabel(Ability ability) {
        Minecraft mc = Minecraft.getInstance();
        // The player-aware cost label is used when a player exists; otherwise the plain label is
        // used.
        return mc.player != null ? ability.costLabel(mc.player) : ability.costLabel();
    }
}
