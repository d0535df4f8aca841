package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Stand-in for NeoForge's ServerStoppingEvent: a step of the server's life. */
public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
