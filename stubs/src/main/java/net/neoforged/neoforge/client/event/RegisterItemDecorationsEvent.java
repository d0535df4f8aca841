package net.neoforged.neoforge.client.event;

/** Stand-in for net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent, the host's class of that name: only what the mod calls. */
public class RegisterItemDecorationsEvent {
}
