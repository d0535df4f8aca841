package net.neoforged.neoforge.client.event;

/** Stand-in for net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent, the host's class of that name: only what the mod calls. */
public class ClientPlayerNetworkEvent {
    public static class LoggingOut {
    }
}
