package net.neoforged.neoforge.event.enchanting;

/** Stand-in for net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent, the host's class of that name: only what the mod calls. */
public class GetEnchantmentLevelEvent {
}
