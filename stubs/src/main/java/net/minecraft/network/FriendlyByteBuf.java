package net.minecraft.network;

/** Stand-in for net.minecraft.network.FriendlyByteBuf, the host's class of that name: only what the mod calls. */
public class FriendlyByteBuf {
}
