package net.neoforged.fml.event.config;

/** Stand-in for net.neoforged.fml.event.config.ModConfigEvent, the host's class of that name: only what the mod calls. */
public class ModConfigEvent {
}
