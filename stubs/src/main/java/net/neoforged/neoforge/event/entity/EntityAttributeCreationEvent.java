package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Stand-in for NeoForge's EntityAttributeCreationEvent: mods give their entity types their attributes. */
public class EntityAttributeCreationEvent extends Event implements IModBusEvent {
    @SuppressWarnings("unchecked")
    public void put(EntityType<?> type, AttributeSupplier supplier) {
        // What a mod puts here becomes the type's default attributes, as NeoForge merges them after the event.
        DefaultAttributes.put((EntityType<? extends LivingEntity>) type, supplier);
    }
}
