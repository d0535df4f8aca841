package net.neoforged.neoforge.network.event;

/** Stand-in for net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent, the host's class of that name: only what the mod calls. */
public class RegisterPayloadHandlersEvent {
}
