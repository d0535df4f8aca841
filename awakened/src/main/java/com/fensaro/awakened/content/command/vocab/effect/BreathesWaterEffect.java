/*
 * A PotionEffectWord that marks the word as not hostile and hands the base the vanilla
 * water-breathing effect.
 */
package com.fensaro.awakened.content.command.vocab.effect;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

/**
 * <b>breathes water</b> (unlock 1): the target gains water breathing.
 */
public final class BreathesWaterEffect extends PotionEffectWord {
    public BreathesWaterEffect() {
        super("breathes_water", 1, 5, false);
    }

    @Override
    public boolean hostile() {
        return false;
    }

    /**
     * The level is ignored, so every level maps to the same water-breathing effect.
     */
    @Override
    protected Holder<MobEffect> mobEffect(final int level) {
        return MobEffects.WATER_BREATHING;
    }
}
