/*
 * Backs one numbered rule slot as an ability. The constructor derives the ability id from the slot
 * index, and the display name and cost label read the viewer's CommandData for that slot. activate
 * passes the on or off switch to RuleEngine, and the rule's price comes from CommandCost at the
 * viewer's mastery.
 */
package com.fensaro.awakened.content.command;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The toggle behind one rule slot. Pressing it switches the slot's rule
 * on, or off when it is already on; an empty slot refuses.
 */
public final class RuleToggleAbility extends Ability {

    /**
     * Index into the player's rule slots, fixed for the ability's life and used for its id and
     * every slot lookup.
     */
    private final int slotIndex;

    public RuleToggleAbility(int slotIndex, int unlockLevel) {
        // The id comes from CommandIds with the slot index, so each slot registers as its own
        // ability.
        super(CommandIds.ruleAbility(slotIndex), 0f, unlockLevel);
        this.slotIndex = slotIndex;
    }

    public int slotIndex() {
        return slotIndex;
    }

    /** The press itself costs nothing; the rule's price is handled when
     *  the rule is switched on. */
    @Override
    public float staminaCost(ServerPlayer player) {
        return 0f;
    }

    /** The player's own name for the rule, or the fixed slot name when
     *  none is set. */
    @Override
    public Component displayName(Player viewer) {
        String name = CommandData.of(viewer).name(slotIndex);
        return name.isEmpty() ? displayName() : Component.literal(name);
    }

    @Override
    public Component displayName() {
        return Component.translatable("ability.awakened." + CommandIds.ruleAbility(slotIndex));
    }

    /** The rule's price, or nothing for an empty slot or a rule that
     *  does not resolve. */
    @Override
    public String costLabel(Player viewer) {
        if (viewer == null) return "";
        RuleSlot slot = CommandData.of(viewer).slot(slotIndex);
        if (slot.isEmpty() || !slot.rule().resolves()) return "";
        // The shown price is billed() applied to the rule's points at the viewer's mastery, cut to
        // a whole number.
        return String.valueOf((int) billed(
                CommandCost.points(slot.rule(), CommandMastery.of(viewer))));
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boosts("rule_number_cap").build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        PowerData data = PowerService.data(player);
        RuleSlot slot = CommandData.of(player).slot(slotIndex);
        if (slot.isEmpty()) {
            return fail(player, "awakened.feedback.command_no_rule");
        }

        // A toggle: a running rule is switched off by the same key.
        if (slot.on()) {
            // Switching off is never refused here, so this press always succeeds.
            RuleEngine.switchOff(player, slotIndex);
            return true;
        }

        RuleEngine.Refusal refusal = RuleEngine.switchOn(player, data, slotIndex);
        // switchOn signals success with null. Any other result carries the feedback key and
        // arguments for the failure message.
        return refusal == null ? true : fail(player, refusal.key(), refusal.args());
    }
}
