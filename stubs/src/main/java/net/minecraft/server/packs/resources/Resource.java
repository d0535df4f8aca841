package net.minecraft.server.packs.resources;

/** Stand-in for net.minecraft.server.packs.resources.Resource, the host's class of that name: only what the mod calls. */
public class Resource {
}
