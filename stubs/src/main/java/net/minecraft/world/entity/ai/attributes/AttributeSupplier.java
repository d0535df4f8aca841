package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

/** Stand-in for net.minecraft.world.entity.ai.attributes.AttributeSupplier, the host's default attribute values of an entity type. */
public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> values;

    private AttributeSupplier(Map<Holder<Attribute>, Double> values) { this.values = values; }

    public static Builder builder() { return new Builder(); }
    public boolean hasAttribute(Holder<Attribute> a) { return values.containsKey(a); }
    /**
     * A missing attribute gives its default in this stub, while the game's supplier throws.
     */
    public double getBaseValue(Holder<Attribute> a) { return values.getOrDefault(a, a.value().getDefaultValue()); }
    public double getValue(Holder<Attribute> a) { return getBaseValue(a); }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> values = new LinkedHashMap<>();

        public Builder add(Holder<Attribute> a) { return add(a, a.value().getDefaultValue()); }
        public Builder add(Holder<Attribute> a, double v) { values.put(a, v); return this; }
        public AttributeSupplier build() { return new AttributeSupplier(new LinkedHashMap<>(values)); }
    }
}
