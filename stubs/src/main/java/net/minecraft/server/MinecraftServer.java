package net.minecraft.server;

/** Stand-in for net.minecraft.server.MinecraftServer, the host's class of that name: only what the mod calls. */
public class MinecraftServer {
}
