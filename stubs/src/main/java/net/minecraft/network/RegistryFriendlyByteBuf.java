package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Stand-in for net.minecraft.network.RegistryFriendlyByteBuf: a FriendlyByteBuf used for registry-aware payloads. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) { super(source); }
}
