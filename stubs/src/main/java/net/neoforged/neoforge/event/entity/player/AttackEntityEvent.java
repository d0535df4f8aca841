package net.neoforged.neoforge.event.entity.player;

/** Stand-in for net.neoforged.neoforge.event.entity.player.AttackEntityEvent, the host's class of that name: only what the mod calls. */
public class AttackEntityEvent {
}
