/*
 * Keeps one transient modifier per id in step with a wanted amount: an amount within 1e-4 of zero
 * removes it, and a matching amount and operation leaves it untouched.
 */
package com.fensaro.awakened.core;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class Attrs {

    private Attrs() {}

    public static void set(LivingEntity e, Holder<Attribute> attr, Identifier id, double amount,
                           AttributeModifier.Operation op) {
        if (e == null) return;
        AttributeInstance inst = e.getAttribute(attr);
        if (inst == null) return;
        AttributeModifier current = inst.getModifier(id);
        boolean want = Math.abs(amount) > 1.0E-4;
        if (current == null && !want) return;
        // Example: a stored amount of 0.5 asked for again as 0.5 with the same operation returns
        // here, skipping the remove and re-add.
        if (current != null && want
                && Math.abs(current.amount() - amount) < 1.0E-6
                && current.operation() == op) return;
        inst.removeModifier(id);
        if (want) inst.addTransientModifier(new AttributeModifier(id, amount, op));
    }
}
