/*
 * Writes, clears and renames a caster's five rule slots on the server, storing results through
 * CommandData and reporting every refusal through AbilityFeedback. A decree checks ownership, slot
 * range and slot unlock, then either clears the slot or checks that the rule resolves, normalises
 * its duration, asks RuleEngine whether it may be written, and only then switches the slot off and
 * stores the new rule stamped with the current game time.
 */
package com.fensaro.awakened.content.command;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.AbilityFeedback;

import net.minecraft.server.level.ServerPlayer;

/**
 * Writing, clearing and naming a caster's rule slots.
 */
public final class CommandRules
{
    /**
     * Seconds given to a rule that asks for neither a positive length nor -1, before the mastery
     * cap applies.
     */
    private static final int DEFAULT_SECONDS = 10;

    private CommandRules () {}

    /** Writes a rule into a slot. An empty rule clears the slot and its name. */
    public static void decree (ServerPlayer player, int slot, Rule asked)
    {
        if (player == null) return;
        if (!CommandPower.owns(player))
        {
            AbilityFeedback.fail(player, "awakened.feedback.command_bad_rule");
            return;
        }
        // Slots run 0 to 4, matching the five RuleToggleAbility slots CommandPower builds.
        if (slot < 0 || slot >= 5)
        {
            AbilityFeedback.fail(player, "awakened.feedback.command_bad_rule");
            return;
        }

        PowerData data = PowerService.data(player);
        int mastery = data.masteryLevel();
        int slotUnlock = CommandPower.slotUnlockLevel(slot);
        if (mastery < slotUnlock)
        {
            AbilityFeedback.fail(player, "awakened.feedback.locked", slotUnlock);
            return;
        }

        // Clearing needs no resolve check, so a caster can always empty a slot they have unlocked.
        if (asked == null || asked.isEmpty())
        {
            RuleEngine.switchOff(player, slot);
            // The name is reset too, so a later rule in this slot does not show the old label.
            CommandData.write(player, CommandData.of(player).withSlot(slot, RuleSlot.EMPTY).withName(slot, ""));
            return;
        }
        if (!asked.resolves())
        {
            AbilityFeedback.fail(player, "awakened.feedback.command_bad_rule");
            return;
        }

        // The duration is fixed before checkWritable, so the refusal check sees the length that
        // will actually be stored.
        Rule rule = asked.withSeconds(duration(asked.seconds(), mastery)).written();
        RuleEngine.Refusal refusal = RuleEngine.checkWritable(rule, player);
        if (refusal != null)
        {
            AbilityFeedback.fail(player, refusal.key(), refusal.args());
            return;
        }

        // The running rule is stopped only after every check passes, so a refused decree leaves
        // the old rule running.
        RuleEngine.switchOff(player, slot);
        CommandTrace.say(player, CommandTrace.slot(slot) + ": decreed \"" + rule.describe().getString() + "\"");
        long now = CommandSupport.level(player).getGameTime();
        CommandData.writeSlot(player, slot, RuleSlot.written(rule, now));
    }

    /** The player names a slot for themselves. */
    public static void rename (ServerPlayer player, int slot, String name)
    {
        // All of these failures share one feedback key, unlike decree, which reports a locked slot
        // with its unlock level.
        if (player == null || !CommandPower.owns(player) || slot < 0 || slot >= 5
                || PowerService.data(player).masteryLevel() < CommandPower.slotUnlockLevel(slot))
        {
            AbilityFeedback.fail(player, "awakened.feedback.command_bad_rule");
            return;
        }
        CommandData.write(player, CommandData.of(player).withName(slot, name));
    }

    /** -1 stays endless; a positive length is kept; anything else becomes the default, capped by mastery. */
    private static int duration (int seconds, int mastery)
    {
        if (seconds == -1) return -1;
        // For example, a request of 0 seconds with a durationCap of 6 for this mastery becomes
        // min(10, 6) = 6.
        return seconds > 0 ? seconds : Math.min(DEFAULT_SECONDS, CommandCost.durationCap(mastery));
    }
}
