package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Stand-in for NeoForge's ClientPacketDistributor: hands each payload sent to the server to the server's handler (as PacketDistributor does). */
public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(payload, more);
    }
}
