package com.fensaro.awakened.content.command.vocab.effect;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

/**
 * <b>digs faster</b> (unlock 0): the target gains haste and breaks blocks faster.
 * Applies to players only.
 */
public final class DigsFasterEffect extends PotionEffectWord {
    public DigsFasterEffect() {
        super("digs_faster", 0, 10, true);
    }

    @Override
    public boolean hostile() {
        return false;
    }

    /**
     * The same haste at every level; the level argument is ignored.
     */
    @Override
    protected Holder<MobEffect> mobEffect(final int level) {
        return MobEffects.HASTE;
    }

    /**
     * Reports players only, unlike the other potion words here.
     */
    @Override
    public boolean playersOnly() {
        return true;
    }
}
