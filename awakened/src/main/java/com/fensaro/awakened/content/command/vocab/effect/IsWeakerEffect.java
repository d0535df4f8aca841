package com.fensaro.awakened.content.command.vocab.effect;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

/** Is Weaker — the command-word face of Weakness: the target's blows land lighter. */
public final class IsWeakerEffect extends PotionEffectWord {
    public IsWeakerEffect() {
        // Unlocks at 3 with weight 10 and is levelled. Level N gives Weakness amplifier N-1.
        super("is_weaker", 3, 10, true);
    }

    @Override
    protected Holder<MobEffect> mobEffect(int level) {
        return MobEffects.WEAKNESS;
    }

    @Override
    public boolean actsThroughBlows() {
        // Weakness matters only through the blows the target deals.
        return true;
    }
}
