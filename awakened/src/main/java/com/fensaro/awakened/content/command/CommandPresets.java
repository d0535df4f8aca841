package com.fensaro.awakened.content.command;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.Trigger;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Curated starter rules a caster can pick instead of writing one from scratch.
 */
public final class CommandPresets
{
    /** A catalogue entry: an id for its translated title, and the rule it writes. */
    public record Starter (String id, Rule rule)
    {
        /** The name shown on the chooser button. */
        public Component displayName () { return Component.translatable("awakened.command.preset." + id); }

        /** The lowest mastery at which every part of the rule is unlocked; {@link Integer#MAX_VALUE} if a word does not resolve. */
        public int unlockLevel ()
        {
            Target target = rule.target();
            Effect effect = rule.effect();
            Trigger trigger = rule.trigger();
            // A word that does not resolve makes the starter unreachable, so no mastery level
            // unlocks it.
            if (target == null || effect == null || trigger == null) return Integer.MAX_VALUE;
            // The result is the highest of all requirements: the three words and the duration,
            // plus level and radius only when the rule uses them.
            int level = Math.max(target.unlockLevel(), Math.max(effect.unlockLevel(), trigger.unlockLevel()));
            level = Math.max(level, CommandCost.masteryForDuration(rule.seconds()));
            if (rule.levelled()) level = Math.max(level, CommandCost.masteryForLevel(rule.level()));
            // The radius is measured against the same mastery table as the level.
            if (rule.radial()) level = Math.max(level, CommandCost.masteryForLevel(rule.radius()));
            return level;
        }
    }

    /**
     * all() returns the starters in this order.
     */
    private static final List<Starter> STARTERS = List.of(
            new Starter("night_eyes",    new Rule("me", "sees_in_the_dark", 1, 10, "always")),
            new Starter("sprint",        new Rule("me", "moves_at", 2, 10, "while_sprinting")),
            new Starter("bleed",         new Rule("what_i_hit", "bleeds", 2, 10, "always")),
            new Starter("freeze_on_hit", new Rule("what_i_hit", "cannot_move", 1, 3, "always")),
            new Starter("push_back",     new Rule("what_hits_me", "is_pushed", 2, 10, "always")),
            new Starter("minefield",     new Rule("mobs_near_me", "explodes", 4, 4, 10, "always")));

    private CommandPresets () {}

    /** The full curated set. */
    public static List<Starter> all () { return STARTERS; }
}
