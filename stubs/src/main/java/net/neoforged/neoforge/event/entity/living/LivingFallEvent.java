package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

/** Stand-in for NeoForge's LivingFallEvent: a living entity lands; listeners change the fall damage (the host deals none). */
public class LivingFallEvent extends LivingEvent implements ICancellableEvent {
    private final double distance;

    public LivingFallEvent(LivingEntity entity, double distance, float damageMultiplier) {
        super(entity);
        this.distance = distance;
    }

    public double getDistance() { return distance; }
    public void setDamageMultiplier(float multiplier) {}
}
