package net.neoforged.fml.config;

/** Stand-in for net.neoforged.fml.config.IConfigSpec, the host's class of that name: only what the mod calls. */
public class IConfigSpec {
}
