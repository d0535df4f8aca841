package com.fensaro.awakened.content.command;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;

/**
 * Text for the caster's tab and stamina bar: a sentence per rule that is on, slot labels and return labels.
 */
public final class CommandSentences
{
    /**
     * Slots beyond this table fall back to their number counting from one.
     */
    private static final String[] NUMERAL = {"I", "II", "III", "IV", "V"};

    private CommandSentences () {}

    public static String numeral (int slot)
    { return slot >= 0 && slot < NUMERAL.length ? NUMERAL[slot] : String.valueOf(slot + 1); }

    /** One line per slot that is on with a resolving rule, led by the slot's name or numeral. */
    public static List<Component> onSentences (Player caster)
    {
        CommandData rules = CommandData.of(caster);
        List<Component> out = new ArrayList<>(5);
        for (int s = 0; s < 5; s++)
        {
            RuleSlot slot = rules.slot(s);
            // A slot that is on but whose rule no longer resolves gets no line.
            if (!slot.on() || !slot.rule().resolves()) continue;
            String named = rules.name(s);
            // A set name replaces the numeral, giving "II. …" without a name and "Guard: …" with
            // one.
            MutableComponent line = Component.literal(named.isEmpty() ? numeral(s) + ". " : named + ": ")
                    .append(slot.rule().describe(slot.secondsLeft()));
            // A bound rule that is still dormant gets a waiting marker after its sentence.
            if (slot.bound() && slot.boundDormant()) line.append(" ").append(Component.translatable("awakened.command.bound_waiting"));
            out.add(line);
        }
        return out;
    }

    /** Which slots are on, as space-separated digits in slot order, e.g. {@code "1 3"}. Empty when none is on. */
    public static String onSlotLabel (Player caster)
    {
        CommandData rules = CommandData.of(caster);
        // Five digits and four spaces fit in the starting capacity.
        StringBuilder out = new StringBuilder(10);
        for (int s = 0; s < 5; s++)
            if (rules.slot(s).on())
            {
                if (out.length() > 0) out.append(' ');
                out.append(s + 1);
            }
        return out.toString();
    }

    /** The soonest timed return ("+14 in 18s") followed by its clock alone; otherwise the largest open-ended hold ("+8 held"). Empty when nothing is held. */
    public static List<String> returnLabels (Player caster)
    {
        CommandData rules = CommandData.of(caster);
        // MAX_VALUE means no timed hold was found.
        int earliest = Integer.MAX_VALUE;
        float earliestHeld = 0;
        float endless = 0;
        for (int s = 0; s < 5; s++)
        {
            RuleSlot slot = rules.slot(s);
            // Holds of half a point or less are skipped, so no label ever rounds to "+0".
            if (!slot.on() || slot.held() <= 0.5f) continue;
            // A negative end means open-ended; an end of exactly zero counts as neither and is
            // skipped. On a tie the lower slot wins.
            if (slot.holdEndsIn() < 0) endless = Math.max(endless, slot.held());
            else if (slot.holdEndsIn() > 0 && slot.holdEndsIn() < earliest) { earliest = slot.holdEndsIn(); earliestHeld = slot.held(); }
        }
        if (earliest != Integer.MAX_VALUE)
        {
            String seconds = seconds(earliest);
            return List.of("+" + Math.round(earliestHeld) + " in " + seconds, seconds);
        }
        // The largest open-ended hold is shown only when no timed return exists.
        if (endless > 0) return List.of("+" + Math.round(endless) + " held");
        return List.of();
    }

    /** A tick count as whole seconds, at least one. */
    public static String seconds (int ticks) { return Math.max(1, Math.round(ticks / 20f)) + "s"; }

    /** Whether any rule that is on has a trigger live on this client. */
    public static boolean anyLive (Player caster)
    {
        CommandData rules = CommandData.of(caster);
        for (int s = 0; s < 5; s++)
        {
            RuleSlot slot = rules.slot(s);
            if (slot.on() && slot.rule().resolves()) if (slot.rule().trigger().liveOnClient(caster)) return true;
        }
        return false;
    }
}
