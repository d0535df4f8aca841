package net.minecraft.world.entity;

/** Stand-in for net.minecraft.world.entity.OwnableEntity, the host's entity with an owner. */
public interface OwnableEntity {
    LivingEntity getOwner();
}
