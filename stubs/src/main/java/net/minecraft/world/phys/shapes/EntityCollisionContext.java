package net.minecraft.world.phys.shapes;

/** Stand-in for net.minecraft.world.phys.shapes.EntityCollisionContext, the host's class of that name: only what the mod calls. */
public class EntityCollisionContext {
}
