package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

/** Stand-in for net.minecraft.world.inventory.ResultContainer, the host's class of that name: the one-slot crafting output. */
public class ResultContainer extends SimpleContainer {
    public ResultContainer() { super(1); }
}
