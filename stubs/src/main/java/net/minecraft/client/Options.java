package net.minecraft.client;

/** Stand-in for net.minecraft.client.Options, the host's class of that name: only what the mod calls. */
public class Options {
}
