/*
 * Lets a target hang in the air by cancelling gravity through the modifier id owned by
 * WeightlessDrift, or keep a quarter of gravity while sneaking. Each application re-checks the
 * target's state, so landing, entering liquid, climbing, gliding or mounting drops the modifier at
 * once. Because the id is shared, WeightlessDrift.drifting recognises these bodies and its
 * friction and input overrides apply to them.
 */
package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Clash;
import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.Posture;
import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.Trigger;
import com.fensaro.awakened.core.Attrs;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * {@code weighs_nothing}: while the target is in open air its gravity is
 * cancelled, so it hangs; holding sneak lets it sink slowly.
 *
 * <p>Once the target is no longer in open air the modifier is removed.
 *
 * <p>Removed on {@link #release(LivingEntity)}.
 */
public final class WeighsNothingEffect implements Effect {

    /** The gravity modifier id shared with {@link WeightlessDrift}. */
    private static final ResourceLocation GRAVITY_ID = WeightlessDrift.GRAVITY_ID;

    /**
     * The add-multiplied coefficient on gravity. {@code -1.0} cancels it
     * exactly: the target hangs.
     */
    private static final double HOVER = -1.0;

    /** The coefficient while sneaking: a quarter of normal gravity. */
    private static final double SINK = -0.75;

    @Override public String id() { return "weighs_nothing"; }

    @Override public boolean hostile() { return false; }

    @Override public int unlockLevel() { return 4; }
    @Override public double defaultWeight() { return 20.0; }

    @Override
    public boolean apply(final ServerPlayer caster, final LivingEntity target,
                         final int level, final int age) {
        // Sneak is read on every application, so pressing or letting go of it switches between
        // hanging and sinking on the next tick.
        final boolean sinking = target.isShiftKeyDown();
        if (!inOpenAir(target)) {
            // Grounded, swimming, climbing, gliding or riding: drop the hover.
            release(target);
            // Leaving open air counts as not worked.
            return false;
        }
        // The factor is one plus the amount, so HOVER gives 0 and SINK gives 0.25.
        Attrs.set(target, Attributes.GRAVITY, GRAVITY_ID, sinking ? SINK : HOVER,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Fall distance is cleared every tick so a slow sink never adds up to fall damage on
        // landing.
        target.resetFallDistance();
        return true;
    }

    /** Off the ground, out of water and lava, not climbing, gliding or
     *  riding. */
    private static boolean inOpenAir(final LivingEntity body) {
        return !body.onGround() && !body.isInWater() && !body.isInLava()
                && !body.onClimbable() && !body.isFallFlying() && !body.isPassenger();
    }

    @Override
    public void release(final LivingEntity target) {
        // An amount of 0.0 leaves gravity at full strength, and apply also calls this whenever the
        // target leaves open air.
        Attrs.set(target, Attributes.GRAVITY, GRAVITY_ID, 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public Clash clash(final Target target, final Effect effect, final Trigger trigger) {
        // Only a target that moves with the caster can affect the caster's posture.
        if (!target.movesWithCaster()) return null;
        // A sneaking trigger is checked first, because sneaking turns this effect into a slow
        // sink.
        if (trigger.postures().contains(Posture.SNEAKING)) return Clash.SNEAK_SINKS;
        // A falling trigger clashes because the hover halts the fall.
        return trigger.postures().contains(Posture.FALLING) ? Clash.STOPS_THE_FALL : null;
    }
}
