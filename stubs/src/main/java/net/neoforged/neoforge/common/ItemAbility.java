package net.neoforged.neoforge.common;

/** Stand-in for NeoForge's ItemAbility: a named action a tool can perform (shearing, stripping...). */
public record ItemAbility(String name) {
}
