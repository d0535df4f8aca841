package net.minecraft.resources;

/** Stand-in for net.minecraft.resources.Identifier, the host's class of that name: only what the mod calls. */
public class Identifier {
}
