package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Clash;
import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.Posture;
import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.Trigger;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

/** Moves At — the Speed potion's face. A positive level N gives Speed N; a level of zero or below gives
 *  Slowness instead, with amplifier -level. */
public final class MovesAtEffect extends PotionEffectWord {
    public MovesAtEffect() {
        // Unlocks at 0 with weight 10.
        super("moves_at", 0, 10, true);
    }

    @Override
    public boolean hostile() {
        return false;
    }

    @Override
    protected Holder<MobEffect> mobEffect(int level) {
        // Level 1 and up gives Speed. Level 0 and below gives Slowness, so the level can run
        // negative.
        return level >= 1 ? MobEffects.SPEED : MobEffects.SLOWNESS;
    }

    @Override
    protected int amplifier(int level) {
        // For Speed, level 2 gives amplifier 1 (Speed II). For Slowness, level 0 gives 0 (Slowness
        // I) and level -2 gives 2 (Slowness III).
        return level >= 1 ? level - 1 : -level;
    }

    // A change of pace means nothing to a body that must stand still.
    @Override
    public Clash clash(Target target, Effect effect, Trigger trigger) {
        // null means no clash. Targets that do not move with the caster never clash.
        return target.movesWithCaster() && trigger.postures().contains(Posture.STILL)
            ? Clash.NEEDS_MOVING : null;
    }
}
