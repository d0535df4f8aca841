/*
 * Writes a transient attribute modifier under a fixed id, touching the attribute only when the
 * value actually changes. An amount within 1e-4 of zero means the modifier should be absent. A
 * matching amount within 1e-6 with the same operation means nothing is done. Otherwise the old
 * modifier is removed and, when one is wanted, a fresh one is added.
 */
package com.fensaro.awakened.core;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Transient attribute-modifier writes, applied only on change. An amount near zero removes the
 * modifier.
 */
public final class Attrs {

    private Attrs() {}

    public static void set(LivingEntity entity, Holder<Attribute> attr, ResourceLocation id,
                           double amount, AttributeModifier.Operation op) {
        if (entity == null) return;
        AttributeInstance inst = entity.getAttribute(attr);
        // Entities without this attribute are left alone.
        if (inst == null) return;
        AttributeModifier current = inst.getModifier(id);
        boolean want = Math.abs(amount) > 1.0e-4;
        if (current == null && !want) return;
        if (current != null && want
                && Math.abs(current.amount() - amount) < 1.0e-6 && current.operation() == op) return;
        // Removing first lets the new modifier take the same id when only the amount or operation
        // changed.
        inst.removeModifier(id);
        if (want) inst.addTransientModifier(new AttributeModifier(id, amount, op));
    }
}
