package net.minecraft.server.permissions;

/** Stand-in for net.minecraft.server.permissions.Permission: a permission, granted from an operator level up. */
public record Permission(int level) {
}
