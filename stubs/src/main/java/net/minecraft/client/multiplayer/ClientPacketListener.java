package net.minecraft.client.multiplayer;

/** Stand-in for net.minecraft.client.multiplayer.ClientPacketListener, the host's class of that name: only what the mod calls. */
public class ClientPacketListener {
}
