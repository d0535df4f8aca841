package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** Stand-in for net.minecraft.world.phys.EntityHitResult, the host's class of that name: only what the mod calls. */
public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity, Vec3 location) { super(location); this.entity = entity; }

    public Entity getEntity() { return entity; }
    @Override public Type getType() { return Type.ENTITY; }
}
