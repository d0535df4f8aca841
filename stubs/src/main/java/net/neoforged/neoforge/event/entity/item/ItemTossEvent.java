package net.neoforged.neoforge.event.entity.item;

/** Stand-in for net.neoforged.neoforge.event.entity.item.ItemTossEvent, the host's class of that name: only what the mod calls. */
public class ItemTossEvent {
}
