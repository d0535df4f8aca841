package net.neoforged.fml.config;

/** Stand-in for net.neoforged.fml.config.ConfigTracker, the host's class of that name: only what the mod calls. */
public class ConfigTracker {
}
