/*
 * Holds an entity's gravity attribute at a target value by owning one ADD_MULTIPLIED_TOTAL
 * modifier under a given id. set recomputes, from the base value and every other modifier, the
 * value the attribute would have without that id. It then writes, through Attrs.set, the
 * multiplier that scales that value onto the target. The stored amount is correct only for the
 * other sources present when it was solved, so set has to run again after those sources change.
 * clear writes the same id with the neutral amount 0.
 */
package com.fensaro.awakened.core;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Per-entity gravity through the gravity attribute. We can't write the value
 * directly; we can only supply a multiply-total modifier {@code a} so that the
 * final value lands on the intended target, given whatever every OTHER source
 * has stacked there. So: read that "others" value, solve, write a.
 */
public final class GravityOverride {

    /**
     * The class is never instantiated; every member is static.
     */
    private GravityOverride() {}

    /** Below this the other sources net to roughly zero and the solve
     *  becomes numerically unstable. */
    private static final double MIN_SOLVABLE = 0.004;

    /** Hold the gravity attribute at {@code target} under modifier {@code id}.
     *  Clears the modifier instead when the other sources net to about zero. */
    public static void set(LivingEntity entity, Identifier id, double target) {
        // An entity without a gravity attribute is skipped silently.
        AttributeInstance gravity = entity.getAttribute(Attributes.GRAVITY);
        if (gravity == null) return;
        double others = valueWithout(gravity, id);
        if (Math.abs(others) < MIN_SOLVABLE) {
            clear(entity, id);
            return;
        }
        // Solves others × (1 + a) = target, giving a = target / others − 1, rounded to four
        // decimals. For example, others 0.08 and target 0.02 give a = −0.75.
        double amount = Math.round((target / others - 1.0) * 10000) / 10000.0;
        Attrs.set(entity, Attributes.GRAVITY, id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /** Remove this source's contribution, leaving everyone else's. */
    public static void clear(LivingEntity entity, Identifier id) {
        // Under ADD_MULTIPLIED_TOTAL an amount of 0 multiplies by 1, which leaves the other
        // sources' value unchanged.
        Attrs.set(entity, Attributes.GRAVITY, id, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /** The gravity attribute's value with {@code skip}'s modifiers excluded —
     *  the "every other source" value the solve divides by. Mirrors the
     *  vanilla operation order: base → additive → multiply-base → multiply-total. */
    private static double valueWithout(AttributeInstance inst, Identifier skip) {
        // The additive stage starts from the base value and adds the ADD_VALUE amounts.
        double add = inst.getBaseValue();
        for (AttributeModifier m : inst.getModifiers()) {
            if (!m.id().equals(skip) && m.operation() == AttributeModifier.Operation.ADD_VALUE) {
                add += m.amount();
            }
        }
        double value = add;
        for (AttributeModifier m : inst.getModifiers()) {
            if (!m.id().equals(skip) && m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) {
                // Each multiply-base amount adds its fraction of the post-additive sum; these
                // amounts do not compound with one another.
                value += add * m.amount();
            }
        }
        for (AttributeModifier m : inst.getModifiers()) {
            if (!m.id().equals(skip) && m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
                // Multiply-total factors compound. For example, two modifiers of 0.5 take 1.0 to
                // 2.25.
                value *= 1.0 + m.amount();
            }
        }
        return value;
    }
}
