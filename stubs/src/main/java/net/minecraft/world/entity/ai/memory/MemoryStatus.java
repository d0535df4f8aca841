package net.minecraft.world.entity.ai.memory;

/** Stand-in for net.minecraft.world.entity.ai.memory.MemoryStatus, the host's memory check kind. */
public enum MemoryStatus { VALUE_PRESENT, VALUE_ABSENT, REGISTERED }
