package net.minecraft.client.input;

/** Stand-in for net.minecraft.client.input.CharacterEvent, the host's class of that name: only what the mod calls. */
public class CharacterEvent {
}
