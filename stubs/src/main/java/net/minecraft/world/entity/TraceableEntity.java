package net.minecraft.world.entity;

/** Stand-in for net.minecraft.world.entity.TraceableEntity, the host's entity traceable to its owner. */
public interface TraceableEntity {
    Entity getOwner();
}
