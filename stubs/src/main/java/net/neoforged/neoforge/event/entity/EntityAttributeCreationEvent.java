package net.neoforged.neoforge.event.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Stand-in for NeoForge's EntityAttributeCreationEvent: mods give their entity types their attributes. */
public class EntityAttributeCreationEvent extends Event implements IModBusEvent {
    private final Map<EntityType<?>, AttributeSupplier> attributes = new HashMap<>();

    public void put(EntityType<?> type, AttributeSupplier supplier) {
        attributes.put(type, supplier);
    }

    public Map<EntityType<?>, AttributeSupplier> getAttributes() {
        return attributes;
    }
}
