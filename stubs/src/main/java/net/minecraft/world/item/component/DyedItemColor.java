package net.minecraft.world.item.component;

/** Stand-in for net.minecraft.world.item.component.DyedItemColor, the host's record of that name: only what the mod calls. */
public record DyedItemColor(int rgb) {
}
