package net.neoforged.neoforge.network;

/** Stand-in for net.neoforged.neoforge.network.PacketDistributor, the host's class of that name: only what the mod calls. */
public class PacketDistributor {
}
