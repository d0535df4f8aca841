package net.neoforged.neoforge.server;

/** Stand-in for net.neoforged.neoforge.server.ServerLifecycleHooks, the host's class of that name: only what the mod calls. */
public class ServerLifecycleHooks {
}
