/*
 * Keeps a potion effect on a body as ambient, particle-free and iconless, reapplying it only on
 * refresh ticks and never replacing or removing an instance that does not look like one it
 * applied.
 */
package com.fensaro.awakened.core;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * A potion effect kept on a body as an ambient effect without particles or icon, refreshed periodically.
 */
public record QuietEffect(Holder<MobEffect> effect, int duration, int refreshTicks) {

    /** Keeps the effect on: apply when absent, refresh ours every {@code refreshTicks}, leave alone when not ours. */
    public void keep(LivingEntity body) {
        MobEffectInstance present = body.getEffect(effect);
        // Skips when an instance exists and is either foreign or this is not a refresh tick; with
        // refreshTicks 20, an owned instance is reapplied only when tickCount is 0, 20, 40 and so
        // on, while a missing effect is added on any tick.
        if (present != null && (!isOurs(present) || body.tickCount % refreshTicks != 0)) {
            return;
        }
        // Amplifier 0, ambient true, particles off and icon off, which are the same traits isOurs
        // looks for.
        body.addEffect(new MobEffectInstance(effect, duration, 0, true, false, false));
    }

    /** Removes the effect only when it is ours. */
    public void clear(LivingEntity body) {
        MobEffectInstance present = body.getEffect(effect);
        if (present != null && isOurs(present)) {
            body.removeEffect(effect);
        }
    }

    /**
     * Ambient, invisible, and holding no more time than we would have granted.
     */
    private boolean isOurs(MobEffectInstance instance) {
        // An instance from another source that is longer, visible or not ambient fails this, so
        // keep and clear leave it untouched.
        return instance.isAmbient()
                && !instance.isVisible()
                && instance.getDuration() <= duration;
    }
}
