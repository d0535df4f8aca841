package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.core.AwId;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.player.Player;

/**
 * Weightless drift — air friction and input scaling for bodies carrying the {@link WeighsNothingEffect} gravity
 * modifier.
 */
public final class WeightlessDrift {

    /** The gravity modifier {@link WeighsNothingEffect} hovers on. */
    public static final Identifier GRAVITY_ID = AwId.of("command_weighs_nothing");

    /** Vanilla's airborne horizontal retain. */
    private static final float VANILLA_FRICTION = 0.91f;

    /** The drift's retain: slower bleed, longer throws. */
    private static final float FRICTION = 0.98f;

    /** Multiplier applied to the vanilla air input while drifting. */
    private static final float INPUT_SCALE = 0.20634909f;

    /**
     * Static helpers only; no instances.
     */
    private WeightlessDrift() {
    }

    /**
     * Whether {@code body} is drifting right now: airborne, out of fluids, not gliding, riding or flying, and carrying
     * the {@link #GRAVITY_ID} modifier.
     */
    public static boolean drifting(LivingEntity body) {
        // Flying animals and flying players never drift, even when they carry the modifier.
        if (body.onGround() || body.isInLiquid() || body.isFallFlying() || body.isPassenger()
                || body instanceof FlyingAnimal) {
            return false;
        }
        if (body instanceof Player player && player.getAbilities().flying) {
            return false;
        }
        AttributeInstance gravity = body.getAttribute(Attributes.GRAVITY);
        // A body without a gravity attribute never drifts.
        return gravity != null && gravity.getModifier(GRAVITY_ID) != null;
    }

    /** The horizontal retain for this tick: the drift's, or {@code vanilla}. */
    public static float airFriction(LivingEntity body, float vanilla) {
        // Example: after 10 ticks 0.98 keeps about 82% of horizontal speed, while 0.91 keeps about
        // 39%.
        return drifting(body) ? FRICTION : vanilla;
    }

    /** The input scalar for this tick: the drift's, or {@code vanilla}. */
    public static float airInput(LivingEntity body, float vanilla) {
        // Input is scaled from the value passed in, while friction replaces it outright.
        return drifting(body) ? vanilla * INPUT_SCALE : vanilla;
    }
}
