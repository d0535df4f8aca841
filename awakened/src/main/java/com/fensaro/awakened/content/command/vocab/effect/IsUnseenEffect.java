/*
 * Grants hidden Invisibility through PotionEffectWord, unlocked at level 7 with weight 15. It is
 * neither levelled nor hostile, and lapses within eight ticks of its last apply.
 */
package com.fensaro.awakened.content.command.vocab.effect;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

/** Is Unseen — the command-word face of invisibility. */
public final class IsUnseenEffect extends PotionEffectWord {
    public IsUnseenEffect() {
        super("is_unseen", 7, 15, false);
    }

    @Override
    public boolean hostile() {
        return false;
    }

    @Override
    protected Holder<MobEffect> mobEffect(int level) {
        return MobEffects.INVISIBILITY;
    }
}
