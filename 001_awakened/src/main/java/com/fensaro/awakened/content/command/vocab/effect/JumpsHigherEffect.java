/*
 * Grants Jump Boost as a helpful potion word and reports a clash when the rule's target moves with
 * the caster and its trigger requires an airborne posture, since a jump needs the ground.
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
 * {@code jumps_higher}: Jump Boost. Chain with {@code at(N)}.
 */
public final class JumpsHigherEffect extends PotionEffectWord {
    public JumpsHigherEffect() { super("jumps_higher", 0, 10.0, true); }

    @Override public boolean hostile() { return false; }

    @Override protected Holder<MobEffect> mobEffect(int level) { return MobEffects.JUMP; }

    /**
     * A jump starts from the ground, so it clashes with an airborne trigger on a body moving with the caster.
     */
    @Override public Clash clash(Target target, Effect effect, Trigger trigger) {
        // Null means no clash: a target that does not move with the caster, or a trigger without
        // AIRBORNE, passes.
        if (!target.movesWithCaster() || !trigger.postures().contains(Posture.AIRBORNE)) return null;
        return Clash.JUMPS_FROM_GROUND;

    }
}
