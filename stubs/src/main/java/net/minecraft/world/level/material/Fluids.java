package net.minecraft.world.level.material;

/** Stand-in for net.minecraft.world.level.material.Fluids, the host's class of that name: the fluid kinds. */
public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", 0), WATER = new Fluid("water", 5), LAVA = new Fluid("lava", 30);
}
