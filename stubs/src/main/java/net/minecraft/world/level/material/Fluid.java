package net.minecraft.world.level.material;

import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.level.material.Fluid, the host's class of that name: a named fluid kind. */
public class Fluid {
    final String name;
    private final int tickDelay;

    Fluid(String name, int tickDelay) { this.name = name; this.tickDelay = tickDelay; }

    public boolean isSame(Fluid other) { return this == other; }
    public int getTickDelay(Level level) { return tickDelay; }
    @Override public String toString() { return name; }
}
