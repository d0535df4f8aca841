package net.minecraft.world.entity.vehicle;

/** Stand-in for net.minecraft.world.entity.vehicle.VehicleEntity, the host's class of that name: only what the mod calls. */
public class VehicleEntity {
}
