package net.neoforged.neoforge.event.server;

/** Stand-in for net.neoforged.neoforge.event.server.ServerStoppingEvent, the host's class of that name: only what the mod calls. */
public class ServerStoppingEvent {
}
