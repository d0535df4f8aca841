package net.minecraft.world.item.component;

/** Stand-in for net.minecraft.world.item.component.UseEffects, the host's record of that name: only what the mod calls. */
public record UseEffects(boolean canSprint, boolean interactVibrations, float speedMultiplier) {
}
