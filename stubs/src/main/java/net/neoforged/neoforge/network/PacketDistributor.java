package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Stand-in for NeoForge's PacketDistributor: a payload sent is handed at once to the handler registered
 * for it on the other side (the host is one client with its integrated server); queued work runs at once.
 */
public final class PacketDistributor {
    /** The server-side player of the local client, set by the host; the sender of payloads to the server. */
    public static Supplier<Player> serverSender = () -> null;
    /** The client-side local player, set by the host; the receiver of payloads to the client. */
    public static Supplier<Player> clientReceiver = () -> null;
    /** Run before a payload reaches the client, set by the host: the client first gets the entities added before it was sent. */
    public static Runnable beforeClient = () -> {};

    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        deliver(true, serverSender.get(), payload);
        for (CustomPacketPayload p : more) deliver(true, serverSender.get(), p);
    }

    /** Only the local client has a receiver: payloads to other players are dropped. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        if (player == serverSender.get()) toClient(payload, more);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... more) {
        toClient(payload, more);
    }

    private static void toClient(CustomPacketPayload payload, CustomPacketPayload[] more) {
        beforeClient.run();
        deliver(false, clientReceiver.get(), payload);
        for (CustomPacketPayload p : more) deliver(false, clientReceiver.get(), p);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(boolean toServer, Player player, T payload) {
        IPayloadHandler<T> handler = (IPayloadHandler<T>) (toServer ? PayloadRegistrar.TO_SERVER : PayloadRegistrar.TO_CLIENT).get(payload.type());
        if (handler == null) return;
        handler.handle(payload, new IPayloadContext() {
            public Player player() { return player; }

            public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        });
    }
}
