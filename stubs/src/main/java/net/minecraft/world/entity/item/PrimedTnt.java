package net.minecraft.world.entity.item;

/** Stand-in for net.minecraft.world.entity.item.PrimedTnt, the host's class of that name: only what the mod calls. */
public class PrimedTnt {
}
