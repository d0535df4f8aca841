package net.minecraft.client.input;

/** Stand-in for net.minecraft.client.input.CharacterEvent: a typed character. */
public record CharacterEvent(int codepoint, int modifiers) {
}
