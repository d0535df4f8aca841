/*
 * Grants hidden Strength through PotionEffectWord: unlocked at level 5 with weight 20 and
 * levelled, so level N applies amplifier N-1. It is not hostile and reports acting through blows.
 */
package com.fensaro.awakened.content.command.vocab.effect;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

/** Is Stronger — the command-word face of the Strength potion. */
public final class IsStrongerEffect extends PotionEffectWord {
    public IsStrongerEffect() {
        super("is_stronger", 5, 20, true);
    }

    @Override
    public boolean hostile() {
        return false;
    }

    @Override
    protected Holder<MobEffect> mobEffect(int level) {
        return MobEffects.STRENGTH;
    }

    @Override
    public boolean actsThroughBlows() {
        return true;
    }
}
