package net.minecraft.server.permissions;

/** Stand-in for net.minecraft.server.permissions.Permissions: the permissions the mod checks. */
public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission(2);

    private Permissions() {}
}
