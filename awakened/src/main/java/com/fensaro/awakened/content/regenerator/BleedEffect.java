package com.fensaro.awakened.content.regenerator;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * The bleed icon. Pulses, healing and expiry are run by {@link Bleed}; the effect itself only
 * marks the target (amplifier = stacks - 1) in the blood colour of the spray.
 */
public final class BleedEffect extends MobEffect {

    public BleedEffect() {
        super(MobEffectCategory.HARMFUL, 0xB01B2E);
    }
}
