package net.neoforged.neoforge.common;

/** Stand-in for net.neoforged.neoforge.common.ItemAbilities, the host's class of that name: only what the mod calls. */
public class ItemAbilities {
}
