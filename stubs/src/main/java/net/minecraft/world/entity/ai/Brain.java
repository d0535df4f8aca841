package net.minecraft.world.entity.ai;

/** Stand-in for net.minecraft.world.entity.ai.Brain, the host's class of that name: only what the mod calls. */
public class Brain<T> {
}
