package net.neoforged.neoforge.event;

/** Stand-in for net.neoforged.neoforge.event.ItemAttributeModifierEvent, the host's class of that name: only what the mod calls. */
public class ItemAttributeModifierEvent {
}
