package com.fensaro.awakened.core.relic;

import com.fensaro.awakened.core.skill.Stat;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Rarity;

/**
 * A relic definition. {@code powerId} ties it to one power (null = universal); signature relics
 * come only from their source (a boss) and never from rolls or upgrades.
 */
public record Relic(String id, Rarity rarity, int themeColor, @Nullable String powerId, boolean signature,
                    List<RelicEffect> effects) {

    public Component displayName() {
        return Component.translatable("relic.awakened." + id);
    }

    public Component description() {
        return Component.translatable("relic.awakened." + id + ".desc");
    }

    public boolean isSignature() {
        return signature;
    }

    public boolean isUniversal() {
        return powerId == null;
    }

    /** The summed amount this relic gives to {@code stat} right now. */
    public float statBonus(RelicContext ctx, Stat stat) {
        float sum = 0f;
        for (RelicEffect e : effects) if (e.stat() == stat) sum += e.amount(ctx);
        return sum;
    }
}
