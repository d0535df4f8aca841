package net.minecraft.server.permissions;

/** Stand-in for net.minecraft.server.permissions.PermissionSet: the permissions of an operator level (0 = none, 4 = all). */
public record PermissionSet(int level) {
    public static final PermissionSet NO_PERMISSIONS = new PermissionSet(0);
    public static final PermissionSet ALL_PERMISSIONS = new PermissionSet(4);

    public boolean hasPermission(Permission p) { return level >= p.level(); }
}
