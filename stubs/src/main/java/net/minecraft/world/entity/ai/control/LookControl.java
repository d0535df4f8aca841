package net.minecraft.world.entity.ai.control;

/** Stand-in for net.minecraft.world.entity.ai.control.LookControl, the host's class of that name: only what the mod calls. */
public class LookControl {
}
