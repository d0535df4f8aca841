package net.neoforged.neoforge.event.entity.player;

/** Stand-in for net.neoforged.neoforge.event.entity.player.PlayerInteractEvent, the host's class of that name: only what the mod calls. */
public class PlayerInteractEvent {
}
