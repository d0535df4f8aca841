package net.neoforged.neoforge.common;

/** Stand-in for net.neoforged.neoforge.common.ModConfigSpec, the host's class of that name: only what the mod calls. */
public class ModConfigSpec {
}
