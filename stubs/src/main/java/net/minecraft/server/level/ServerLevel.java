package net.minecraft.server.level;

/** Stand-in for net.minecraft.server.level.ServerLevel, the host's class of that name: only what the mod calls. */
public class ServerLevel {
}
