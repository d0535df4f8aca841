package net.minecraft.world.level.portal;

/** Stand-in for net.minecraft.world.level.portal.TeleportTransition, the host's class of that name: only what the mod calls. */
public class TeleportTransition {
}
