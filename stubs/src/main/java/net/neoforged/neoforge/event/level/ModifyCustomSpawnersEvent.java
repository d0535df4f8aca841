package net.neoforged.neoforge.event.level;

/** Stand-in for net.neoforged.neoforge.event.level.ModifyCustomSpawnersEvent, the host's class of that name: only what the mod calls. */
public class ModifyCustomSpawnersEvent {
}
