package net.neoforged.neoforge.client.network;

/** Stand-in for net.neoforged.neoforge.client.network.ClientPacketDistributor, the host's class of that name: only what the mod calls. */
public class ClientPacketDistributor {
}
