package net.minecraft.world.level.block.state.properties;

/** Stand-in for net.minecraft.world.level.block.state.properties.Property, the host's class of that name: a named block-state key. */
public class Property<T extends Comparable<T>> {
    private final String name;

    public Property(String name) { this.name = name; }

    public String getName() { return name; }
    @Override public String toString() { return name; }
}
