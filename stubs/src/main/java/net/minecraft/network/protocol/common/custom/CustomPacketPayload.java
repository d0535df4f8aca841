package net.minecraft.network.protocol.common.custom;

/** Stand-in for net.minecraft.network.protocol.common.custom.CustomPacketPayload, the host's class of that name: only what the mod calls. */
public interface CustomPacketPayload {
}
