package net.neoforged.neoforge.event.entity;

/** Stand-in for net.neoforged.neoforge.event.entity.EntityEvent, the host's class of that name: only what the mod calls. */
public class EntityEvent {
}
