/*
 * Holds the gravity modifier id that marks a body as weightless, and the test for whether such a
 * body is drifting. Callers pass their own air friction and input values through airFriction and
 * airInput. Drifting needs both an airborne state outside the excluded cases and the modifier
 * being present, and otherwise the callers' values come back unchanged.
 */
package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.core.AwId;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.player.Player;

/**
 * The shared definition of "held weightless" by the {@code weighs_nothing}
 * gravity modifier, and the air friction and input overrides applied to
 * a body while it drifts.
 */
public final class WeightlessDrift {

    /** The gravity modifier id that marks a body as held weightless. */
    public static final ResourceLocation GRAVITY_ID = AwId.of("command_weighs_nothing");

    /** Vanilla's air friction, for reference. */
    private static final float VANILLA_FRICTION = 0.91F;
    /** Air friction while drifting. */
    private static final float FRICTION = 0.98F;
    /** Scale applied to air movement input while drifting. */
    private static final float INPUT_SCALE = 0.20634909F;

    /**
     * The class has only static members and is never instantiated.
     */
    private WeightlessDrift() { }

    /**
     * Whether this body is in the air and carries the weightless gravity
     * modifier - excluding liquids, gliding, riding, flying animals and
     * players in ability flight.
     */
    public static boolean drifting(final LivingEntity body) {
        // The body's state is checked before the attribute lookup, so any excluded state returns
        // false even when the modifier is present.
        if (!body.onGround()
                && !body.isFallFlying()
                && !body.isPassenger()
                && !body.isInLiquid()
                && !(body instanceof FlyingAnimal)
                && !(body instanceof Player player && player.getAbilities().flying)) {
            final AttributeInstance gravity = body.getAttribute(Attributes.GRAVITY);
            // The modifier's presence alone decides, whatever its amount.
            return gravity != null && gravity.getModifier(GRAVITY_ID) != null;
        }
        return false;
    }

    /** The air friction to use for this body. */
    public static float airFriction(final LivingEntity body, final float vanilla) {
        // A friction of 0.98 keeps 98% of speed each tick where 0.91 keeps 91%, so a drifting body
        // coasts much further.
        return drifting(body) ? FRICTION : vanilla;
    }

    /** The air movement input to use for this body. */
    public static float airInput(final LivingEntity body, final float vanilla) {
        // While drifting, the incoming input is scaled to about 21% of its value.
        return drifting(body) ? vanilla * INPUT_SCALE : vanilla;
    }
}
