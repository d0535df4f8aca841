package net.minecraft.client.input;

/** Stand-in for net.minecraft.client.input.KeyEvent, the host's class of that name: only what the mod calls. */
public class KeyEvent {
}
