package net.neoforged.neoforge.client.event.sound;

/** Stand-in for net.neoforged.neoforge.client.event.sound.PlaySoundEvent, the host's class of that name: only what the mod calls. */
public class PlaySoundEvent {
}
