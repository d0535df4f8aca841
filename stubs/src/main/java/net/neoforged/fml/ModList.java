package net.neoforged.fml;

/** Stand-in for net.neoforged.fml.ModList, the host's class of that name: only what the mod calls. */
public class ModList {
}
