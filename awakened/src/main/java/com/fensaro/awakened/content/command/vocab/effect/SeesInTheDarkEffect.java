package com.fensaro.awakened.content.command.vocab.effect;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

/**
 * Sees in the Dark — a short blessing of night vision. Each instance lasts
 * 220 ticks (~11 seconds), so it fades shortly after it stops being re-applied.
 */
public final class SeesInTheDarkEffect extends PotionEffectWord {

    /**
     * 220 ticks is 11 seconds at 20 ticks per second.
     */
    private static final int STEADY_TICKS = 220;

    public SeesInTheDarkEffect() {
        super("sees_in_the_dark", 0, 5.0, false);
    }

    /** A beneficial effect is never a harm. */
    @Override
    public boolean hostile() {
        return false;
    }

    @Override
    protected Holder<MobEffect> mobEffect(int level) {
        // The level is ignored: every level gives the same night vision.
        return MobEffects.NIGHT_VISION;
    }

    @Override
    protected int instanceTicks() {
        return STEADY_TICKS;
    }

    /** Only players receive it. */
    @Override
    public boolean playersOnly() {
        return true;
    }
}
