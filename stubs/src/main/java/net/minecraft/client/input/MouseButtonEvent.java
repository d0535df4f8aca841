package net.minecraft.client.input;

/** Stand-in for net.minecraft.client.input.MouseButtonEvent, the host's class of that name: only what the mod calls. */
public class MouseButtonEvent {
}
