package com.fensaro.awakened.content.command;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * One command slot's hotkey: an ability that toggles the slot's rule on and off.
 *
 * <p>Its name for a viewer is the slot's own name when one is set, else the static translated name.
 */
public final class RuleToggleAbility extends Ability {

    private final int slotIndex;

    public RuleToggleAbility(int slotIndex, int fallbackUnlock) {
        // The base cost is 0; the rule engine prices the slot.
        super(CommandIds.ruleAbility(slotIndex), 0f, fallbackUnlock);
        this.slotIndex = slotIndex;
    }

    public int slotIndex() {
        return slotIndex;
    }

    /**
     * Zero: the slot's cost is handled by the rule engine, not by this ability.
     */
    @Override
    public float staminaCost(ServerPlayer player) {
        return 0f;
    }

    /**
     * The slot's rule cost in points with the viewer's mastery, or "" for no viewer or an empty or
     * unresolved rule.
     */
    @Override
    public String costLabel(Player viewer) {
        // With no viewer there is no slot to price.
        if (viewer == null) {
            return "";
        }
        RuleSlot slot = CommandData.of(viewer).slot(slotIndex);
        // An unresolved rule shows no cost instead of pricing missing words.
        if (slot.isEmpty() || !slot.rule().resolves()) {
            return "";
        }
        // The cost depends on the viewer's own mastery, so different viewers can see different
        // numbers.
        return String.valueOf(CommandCost.points(slot.rule(), CommandMastery.of(viewer)));
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boosts("rule_number_cap").build();
    }

    /** Toggles the slot; a refused switch-on reports the refusal. */
    @Override
    public boolean activate(ServerPlayer player) {
        PowerData data = PowerService.data(player);
        RuleSlot slot = CommandData.of(player).slot(slotIndex);
        // The empty check comes before the on check.
        if (slot.isEmpty()) {
            return fail(player, "awakened.feedback.command_no_rule");
        }
        if (slot.on()) {
            // Switching off is never refused.
            RuleEngine.switchOff(player, slotIndex);
            return true;
        }
        RuleEngine.Refusal refusal = RuleEngine.switchOn(player, data, slotIndex);
        // A null refusal means the switch-on went through.
        if (refusal != null) {
            return fail(player, refusal.key(), refusal.args());
        }
        return true;
    }

    @Override
    public Component displayName() {
        return Component.translatable("ability.awakened." + CommandIds.ruleAbility(slotIndex));
    }

    /** The slot's own name, or the static name while the slot has none. */
    @Override
    public Component displayName(Player viewer) {
        String name = CommandData.of(viewer).name(slotIndex);
        // An empty name falls back to the translated name.
        return name.isEmpty() ? displayName() : Component.literal(name);
    }
}
