package net.neoforged.neoforge.registries;

/** Stand-in for net.neoforged.neoforge.registries.RegisterEvent, the host's class of that name: only what the mod calls. */
public class RegisterEvent {
}
