package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Stand-in for net.minecraft.world.phys.shapes.EntityCollisionContext, the host's class of that name: only what the mod calls. */
public class EntityCollisionContext implements CollisionContext {
    private final Entity entity;

    public EntityCollisionContext(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }
}
