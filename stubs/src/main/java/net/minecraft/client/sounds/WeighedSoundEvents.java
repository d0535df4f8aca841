package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.Identifier;

/** Stand-in for net.minecraft.client.sounds.WeighedSoundEvents: the sounds a sound event id names; here the one file of that id. */
public class WeighedSoundEvents {
    private final Sound sound;

    public WeighedSoundEvents(Identifier location) { this.sound = new Sound(location); }

    public Sound getSound() { return sound; }
}
