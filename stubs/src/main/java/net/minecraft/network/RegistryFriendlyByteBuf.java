package net.minecraft.network;

/** Stand-in for net.minecraft.network.RegistryFriendlyByteBuf, the host's class of that name: only what the mod calls. */
public class RegistryFriendlyByteBuf {
}
