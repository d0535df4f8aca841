package net.minecraft.world.entity.ai.memory;

/** Stand-in for net.minecraft.world.entity.ai.memory.MemoryModuleType, the host's class of that name: only what the mod calls. */
public class MemoryModuleType {
}
