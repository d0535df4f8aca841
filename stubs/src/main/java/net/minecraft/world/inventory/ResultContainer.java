package net.minecraft.world.inventory;

/** Stand-in for net.minecraft.world.inventory.ResultContainer, the host's class of that name: only what the mod calls. */
public class ResultContainer {
}
