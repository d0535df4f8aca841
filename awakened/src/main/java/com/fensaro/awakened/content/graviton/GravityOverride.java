/*
 * Sets an entity's gravity to an exact target through one ADD_MULTIPLIED_TOTAL modifier under the
 * given id. It first recomputes gravity as if that modifier were absent, then picks the multiplier
 * that scales that value to the target. Clearing writes a zero amount under the same id. The
 * amount is fixed when it is computed, so set must be called again after other gravity modifiers
 * change.
 */
package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.Attrs;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class GravityOverride {
    // Below this the multiplier math blows up, so the override is dropped instead.
    private static final double MIN_SOLVABLE = 0.004;

    private GravityOverride() {
    }

    public static void set(LivingEntity entity, Identifier id, double target) {
        AttributeInstance gravity = entity.getAttribute(Attributes.GRAVITY);
        if (gravity == null) {
            return;
        }
        double others = valueWithout(gravity, id);
        if (Math.abs(others) < MIN_SOLVABLE) {
            clear(entity, id);
            return;
        }
        // Solves others * (1 + amount) = target and rounds to four decimals. For example, others
        // 0.08 and target 0.02 give 0.25 - 1 = -0.75.
        double amount = Math.round((target / others - 1.0) * 10000) / 10000.0;
        Attrs.set(entity, Attributes.GRAVITY, id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    public static void clear(LivingEntity entity, Identifier id) {
        Attrs.set(entity, Attributes.GRAVITY, id, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    private static double valueWithout(AttributeInstance inst, Identifier skip) {
        // Follows the attribute's own order: the base plus every ADD_VALUE, then every
        // ADD_MULTIPLIED_BASE adding add times its amount, then every ADD_MULTIPLIED_TOTAL as a
        // product. Modifiers with the skipped id are left out. For example, base 0.08 with one
        // total modifier of -0.5 gives 0.04.
        double add = inst.getBaseValue();
        for (AttributeModifier m : inst.getModifiers()) {
            if (!m.id().equals(skip) && m.operation() == AttributeModifier.Operation.ADD_VALUE) {
                add += m.amount();
            }
        }
        double value = add;
        for (AttributeModifier m : inst.getModifiers()) {
            if (!m.id().equals(skip) && m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) {
                value += add * m.amount();
            }
        }
        for (AttributeModifier m : inst.getModifiers()) {
            if (!m.id().equals(skip) && m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
                value *= 1.0 + m.amount();
            }
        }
        return value;
    }
}
