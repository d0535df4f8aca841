package net.minecraft.network.protocol;

/** Stand-in for net.minecraft.network.protocol.Packet: a message sent over a connection. */
public interface Packet {
}
