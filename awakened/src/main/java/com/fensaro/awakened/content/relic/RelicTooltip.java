package com.fensaro.awakened.content.relic;

import com.fensaro.awakened.core.relic.Relic;
import com.fensaro.awakened.core.relic.RelicEffect;
import com.fensaro.awakened.core.skill.Stat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Renders each {@link RelicEffect} as a signed stat line, with the effect's condition appended
 * as an italic, dimmed suffix when it has one.
 */
public final class RelicTooltip {

    private RelicTooltip() {}

    /** The effects of {@code relic}, rendered as tooltip-ready lines. */
    public static List<Component> effectLines(Relic relic) {
        List<Component> lines = new ArrayList<>(relic.effects().size());
        for (RelicEffect effect : relic.effects()) {
            lines.add(line(effect));
        }
        return lines;
    }

    private static Component line(RelicEffect effect) {
        float amount = effect.baseAmount();
        // Zero counts as a gain: green and shown with "+".
        ChatFormatting color = amount < 0 ? ChatFormatting.RED : ChatFormatting.GREEN;
        MutableComponent line = Component.literal(value(effect.stat(), amount) + " ")
                .append(effect.stat().displayName())
                .withStyle(color);
        Component when = effect.condition().describe();
        // A condition that describes itself as null adds no suffix.
        if (when != null) {
            line.append(Component.literal(" ").append(when)
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        return line;
    }

    /** Signed display value: percents for ABILITY_POWER, plain numbers otherwise. */
    public static String value(Stat stat, float amount) {
        // Negative values already carry their own "-", so only non-negatives get a sign.
        String sign = amount < 0 ? "" : "+";
        if (stat == Stat.ABILITY_POWER) {
            // A fraction is scaled to percent and rounded, e.g. 0.15 gives "+15%" and -0.2 gives
            // "-20%".
            return sign + Math.round(amount * 100) + "%";
        }
        // Whole values print without a decimal point, e.g. 2.0 gives "+2", while 1.5 gives "+1.5".
        return sign + (amount == Math.rint(amount)
                ? Integer.toString((int) amount)
                : Float.toString(amount));
    }
}
