package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.vehicle.VehicleEntity, the host's boats and minecarts. */
public abstract class VehicleEntity extends Entity {
    protected VehicleEntity(EntityType<?> type, Level level) { super(type, level); }
}
