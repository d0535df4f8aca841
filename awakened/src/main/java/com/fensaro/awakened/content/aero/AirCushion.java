package com.fensaro.awakened.content.aero;

import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.data.PowerData;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Aerokinetic "Air Cushion" passive: fall damage while Aerokinetic is active is scaled by
 * mastery, {@code 0.6 − 0.35 × t} where {@code t = min(1, masteryLevel / 10)} — 0.6
 * (a 40% reduction) at mastery 0 down to 0.25 ({@code −0.75}) at mastery 10, clamping there.
 *
 * <p>Applies {@link Attributes#FALL_DAMAGE_MULTIPLIER} under a stable id. Server-only and
 * idempotent: each call re-applies the modifier, replacing it in place only when the mastery
 * level shifts.</p>
 */
public final class AirCushion {

    /**
     * A stable id lets apply replace the modifier in place and lets clear remove it, so copies
     * never stack.
     */
    private static final Identifier FALL_MULT_ID = AwId.of("aero_air_cushion");

    /** Multiplier at mastery 0 ({@code 0.6×} → a 40% reduction). */
    private static final float BASE_MULT = 0.60F;
    /** Multiplier floor at mastery 10 ({@code 0.25×}). */
    private static final float FLOOR_MULT = 0.25F; // 0.60 − 0.35 exactly; clamps at mastery 10
    /**
     * Mastery level where the multiplier bottoms out. Higher levels add nothing.
     */
    private static final int FLOOR_LEVEL = 10;

    private AirCushion() {
    }

    /** Apply/refresh the mastery-scaled fall-damage multiplier for this player. */
    public static void apply(ServerPlayer player, PowerData data) {
        int level = data.masteryLevel();
        // Negative levels clamp to t = 0. Example: mastery 4 gives t = 0.4, target 0.6 − 0.14 =
        // 0.46, and a modifier amount of −0.54.
        float t = Math.min(1.0F, Math.max(0.0F, level / (float) FLOOR_LEVEL));
        // 0.6 − (0.6 − 0.25)·t  ==  0.6 − 0.35·t, reaching 0.25 at the mastery-10 floor.
        float target = BASE_MULT - (BASE_MULT - FLOOR_MULT) * t;
        // ADD_MULTIPLIED_TOTAL: multiplier = 1 + Σ(amount) → set amount = target − 1.
        setModifier(player, Attributes.FALL_DAMAGE_MULTIPLIER, target - 1.0);
    }

    /**
     * Strip the fall-damage multiplier. Invoked when the power is suppressed or replaced;
     * {@link #apply(ServerPlayer, PowerData)} re-asserts it from the passive tick.
     * Safe to call when no modifier is present (a no-op).
     */
    public static void clear(ServerPlayer player) {
        AttributeInstance inst = player.getAttribute(Attributes.FALL_DAMAGE_MULTIPLIER);
        if (inst != null) {
            inst.removeModifier(FALL_MULT_ID);
        }
    }

    private static void setModifier(ServerPlayer player, Holder<Attribute> attr, double amount) {
        AttributeInstance inst = player.getAttribute(attr);
        // A player without this attribute is silently skipped.
        if (inst == null) {
            return;
        }
        // Already set to the current target (e.g. level unchanged this tick) → skip the re-add to
        // avoid pointless attribute churn; remove+add only when the mastery level actually shifts.
        AttributeModifier current = inst.getModifier(FALL_MULT_ID);
        // The target is a float widened to double, so the comparison uses a tolerance instead of
        // exact equality.
        if (current != null && Math.abs(current.amount() - amount) < 1.0e-6) {
            return;
        }
        inst.removeModifier(FALL_MULT_ID);
        // A transient modifier is not saved with the player. It has to be re-applied after load,
        // which the passive tick does.
        inst.addTransientModifier(
                new AttributeModifier(FALL_MULT_ID, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
}
