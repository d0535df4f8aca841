package net.neoforged.neoforge.event.tick;

/** Stand-in for net.neoforged.neoforge.event.tick.ServerTickEvent, the host's class of that name: only what the mod calls. */
public class ServerTickEvent {
}
