/*
 * A PotionEffectWord that marks the word as not hostile and hands the base the vanilla glowing
 * effect.
 */
package com.fensaro.awakened.content.command.vocab.effect;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

/**
 * <b>glows</b> (unlock 2): the target glows, visible through walls.
 */
public final class GlowsEffect extends PotionEffectWord {
    public GlowsEffect() {
        super("glows", 2, 5, false);
    }

    @Override
    public boolean hostile() {
        return false;
    }

    /**
     * Ignores the level, so every level yields the same glowing effect.
     */
    @Override
    protected Holder<MobEffect> mobEffect(final int level) {
        return MobEffects.GLOWING;
    }
}
