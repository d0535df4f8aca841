package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Clash;
import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.Posture;
import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.Trigger;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

/** Jumps Higher — the command-word face of Jump Boost. */
public final class JumpsHigherEffect extends PotionEffectWord {
    public JumpsHigherEffect() {
        // Unlocks at level 0 with weight 10. Level N gives Jump Boost amplifier N-1.
        super("jumps_higher", 0, 10, true);
    }

    @Override
    public boolean hostile() {
        return false;
    }

    @Override
    protected Holder<MobEffect> mobEffect(int level) {
        return MobEffects.JUMP_BOOST;
    }

    // Jumping needs the ground, so an airborne trigger on a body that moves with the caster clashes.
    @Override
    public Clash clash(Target target, Effect effect, Trigger trigger) {
        // A target that does not move with the caster is never checked for posture. null means no
        // clash.
        return target.movesWithCaster() && trigger.postures().contains(Posture.AIRBORNE)
            ? Clash.JUMPS_FROM_GROUND : null;
    }
}
