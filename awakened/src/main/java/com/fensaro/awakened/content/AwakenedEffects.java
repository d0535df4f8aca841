/*
 * Registers the mod's mob effects under the "awakened" namespace through a deferred register: a
 * bleed effect built by BleedEffect's constructor and a beneficial display-only effect given a
 * fixed colour value. Each holder resolves to its effect only after register has attached the
 * deferred register to the mod event bus, so callers should not read them before registration
 * completes.
 */
package com.fensaro.awakened.content;

import com.fensaro.awakened.content.regenerator.BleedEffect;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AwakenedEffects {

    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "awakened");

    public static final DeferredHolder<MobEffect, BleedEffect> BLEED =
            EFFECTS.register("bleed", BleedEffect::new);

    /** A beneficial effect that is only displayed and carries no behaviour of its own. */
    public static final DeferredHolder<MobEffect, DisplayOnlyEffect> ENERGIZED =
            EFFECTS.register("energized", () -> new DisplayOnlyEffect(MobEffectCategory.BENEFICIAL, 0xD01C2C));

    private AwakenedEffects() {
    }

    public static void register(IEventBus modEventBus) {
        EFFECTS.register(modEventBus);
    }
}
