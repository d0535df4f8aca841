/*
 * Turns a signed level into vanilla Speed for positive values and Slowness for zero or below. It
 * is marked helpful overall, but counts as hostile at the negative end. It reports a clash when a
 * target that moves with the caster is paired with a still trigger.
 */
package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Clash;
import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.Posture;
import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.Trigger;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

/**
 * {@code moves_at}: Speed for positive levels, Slowness for zero or negative ones. Sign-aware vanilla potion.
 */
public final class MovesAtEffect extends PotionEffectWord {
    public MovesAtEffect() { super("moves_at", 0, 10.0, true); }

    @Override public boolean hostile() { return false; }

    /**
     * The word as a whole is helpful, but each level is judged on its own: level 0 or below slows,
     * so it counts as hostile.
     */
    @Override protected boolean hostileAt(int level) { return level <= 0; }

    @Override protected Holder<MobEffect> mobEffect(int level) {
        return level >= 1 ? MobEffects.MOVEMENT_SPEED : MobEffects.MOVEMENT_SLOWDOWN;
    }

    /**
     * Level 2 gives Speed amplifier 1, level 0 gives Slowness amplifier 0, and level −3 gives
     * Slowness amplifier 3.
     */
    @Override protected int amplifier(int level) { return level >= 1 ? level - 1 : -level; }

    @Override public Clash clash(Target target, Effect effect, Trigger trigger) {
        // A still trigger on a body moving with the caster leaves nothing to speed up.
        if (!target.movesWithCaster() || !trigger.postures().contains(Posture.STILL)) return null;
        // A target that does not move with the caster, or a trigger without STILL, returns null
        // and passes.
        return Clash.NEEDS_MOVING;
    }
}
