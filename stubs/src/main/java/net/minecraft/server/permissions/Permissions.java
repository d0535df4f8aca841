package net.minecraft.server.permissions;

/** Stand-in for net.minecraft.server.permissions.Permissions, the host's class of that name: only what the mod calls. */
public class Permissions {
}
