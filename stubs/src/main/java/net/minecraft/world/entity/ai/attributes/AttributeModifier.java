package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.world.entity.ai.attributes.AttributeModifier, the host's attribute modifier. */
public record AttributeModifier(Identifier id, double amount, Operation operation) {
    public boolean is(Identifier other) { return id.equals(other); }

    public enum Operation { ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL }
}
