package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Clash;
import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.Posture;
import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.Trigger;
import com.fensaro.awakened.core.Attrs;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Weighs Nothing — while the body is in open air its gravity is cancelled, so it hovers; sneaking lets it sink
 * slowly. Fall distance is reset each tick. Once the body is grounded, in a fluid, climbing, gliding or riding, the
 * modifier is removed. Air movement while drifting is handled by {@link WeightlessDrift}.
 */
public final class WeighsNothingEffect implements Effect {

    /**
     * Shared with WeightlessDrift, which treats a body as drifting when it carries this modifier,
     * so both must use the same id.
     */
    private static final Identifier GRAVITY_ID = WeightlessDrift.GRAVITY_ID;

    /** −1 nulls gravity; shift keeps a gentle sink. */
    private static final double HOVER = -1, SINK = -0.75;

    @Override public String id() { return "weighs_nothing"; }
    @Override public boolean hostile() { return false; }
    @Override public int unlockLevel() { return 4; }
    @Override public double defaultWeight() { return 20; }

    @Override
    public boolean apply(ServerPlayer caster, LivingEntity target, int level, int age) {
        boolean sinking = target.isShiftKeyDown();
        // Outside open air the modifier goes back to 0.0 through release, and apply reports false.
        if (!inOpenAir(target)) {
            release(target);
            return false;
        }
        Attrs.set(target, Attributes.GRAVITY, GRAVITY_ID, sinking ? SINK : HOVER,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Cleared on every airborne tick, so a hover does not build up fall distance for the
        // landing.
        target.resetFallDistance();
        return true;
    }

    /** Off the ground, out of water and lava, off the ladder, not gliding and not riding. */
    private static boolean inOpenAir(LivingEntity body) {
        return !body.onGround() && !body.isInWater() && !body.isInLava()
                && !body.onClimbable() && !body.isFallFlying() && !body.isPassenger();
    }

    @Override
    public void release(LivingEntity target) {
        Attrs.set(target, Attributes.GRAVITY, GRAVITY_ID, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Override
    public Clash clash(Target target, Effect effect, Trigger trigger) {
        // Sneaking is tested before falling, so a trigger with both postures reports SNEAK_SINKS.
        if (!target.movesWithCaster()) return null;
        // Sneaking makes the body sink, and a body that weighs nothing doesn't keep falling.
        if (trigger.postures().contains(Posture.SNEAKING)) return Clash.SNEAK_SINKS;
        return trigger.postures().contains(Posture.FALLING) ? Clash.STOPS_THE_FALL : null;
    }
}
