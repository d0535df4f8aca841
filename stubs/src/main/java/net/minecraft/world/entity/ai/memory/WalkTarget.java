package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Stand-in for net.minecraft.world.entity.ai.memory.WalkTarget, the host's walk destination memory. */
public record WalkTarget(Vec3 target, float speedModifier, int closeEnoughDist) {
    public WalkTarget(Entity e, float speed, int close) { this(e.position(), speed, close); }
}
