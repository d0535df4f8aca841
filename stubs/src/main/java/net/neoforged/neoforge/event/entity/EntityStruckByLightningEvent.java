package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.neoforged.bus.api.ICancellableEvent;

/** Stand-in for NeoForge's EntityStruckByLightningEvent: cancelling spares the entity. */
public class EntityStruckByLightningEvent extends EntityEvent implements ICancellableEvent {
    /**
     * Drops the bolt; NeoForge offers getLightning.
     */
    public EntityStruckByLightningEvent(Entity entity, LightningBolt lightning) {
        super(entity);
    }
}
