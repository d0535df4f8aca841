package net.neoforged.neoforge.client.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Stand-in for NeoForge's ClientPacketDistributor: keeps the payloads sent to the server, in order, and hands each to the server's handler (as PacketDistributor does). */
public final class ClientPacketDistributor {
    public static final List<CustomPacketPayload> SENT = new ArrayList<>();

    private ClientPacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        SENT.add(payload);
        SENT.addAll(List.of(more));
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(payload, more);
    }
}
