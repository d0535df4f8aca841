/*
 * Grants the Strength potion as a helpful, levelled word that reports it acts only through the
 * wielder's blows, with the rest inherited from PotionEffectWord.
 */
package com.fensaro.awakened.content.command.vocab.effect;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

/**
 * {@code is_stronger}: Strength. Chain with {@code at(N)}.
 */
public final class IsStrongerEffect extends PotionEffectWord {
    public IsStrongerEffect() { super("is_stronger", 5, 20.0, true); }

    @Override public boolean hostile() { return false; }

    @Override protected Holder<MobEffect> mobEffect(int level) { return MobEffects.DAMAGE_BOOST; }

    /**
     * Strength only shows in the wielder's blows.
     */
    @Override public boolean actsThroughBlows() {
        return true;
    }
}
