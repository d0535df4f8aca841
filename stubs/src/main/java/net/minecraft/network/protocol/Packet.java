package net.minecraft.network.protocol;

/** Stand-in for net.minecraft.network.protocol.Packet, the host's class of that name: only what the mod calls. */
public class Packet {
}
