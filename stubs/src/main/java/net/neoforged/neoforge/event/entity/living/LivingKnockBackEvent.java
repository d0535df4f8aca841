package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

/** Stand-in for NeoForge's LivingKnockBackEvent: a living entity is knocked back; may be changed or cancelled. */
public class LivingKnockBackEvent extends LivingEvent implements ICancellableEvent {
    private float strength;

    public LivingKnockBackEvent(LivingEntity entity, float strength, double ratioX, double ratioZ) {
        super(entity);
        this.strength = strength;
    }

    public float getStrength() { return strength; }
    public void setStrength(float strength) { this.strength = strength; }
}
