package com.fensaro.awakened.content;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** A status effect that only shows in the HUD and inventory; it ticks nothing itself. */
public final class DisplayOnlyEffect extends MobEffect {

    public DisplayOnlyEffect(MobEffectCategory category, int color) {
        super(category, color);
    }
}
