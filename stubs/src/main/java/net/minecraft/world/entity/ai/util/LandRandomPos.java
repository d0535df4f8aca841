package net.minecraft.world.entity.ai.util;

/** Stand-in for net.minecraft.world.entity.ai.util.LandRandomPos, the host's class of that name: only what the mod calls. */
public class LandRandomPos {
}
