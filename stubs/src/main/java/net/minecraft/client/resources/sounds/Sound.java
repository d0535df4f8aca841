package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.client.resources.sounds.Sound: the one sound file an event resolved to. */
public record Sound(Identifier location) {
}
