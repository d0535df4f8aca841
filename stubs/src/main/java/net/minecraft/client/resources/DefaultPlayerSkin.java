package net.minecraft.client.resources;

/** Stand-in for net.minecraft.client.resources.DefaultPlayerSkin, the host's class of that name: only what the mod calls. */
public class DefaultPlayerSkin {
}
