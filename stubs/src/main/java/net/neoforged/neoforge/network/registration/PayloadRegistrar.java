package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Stand-in for NeoForge's PayloadRegistrar: records, per payload type, the handler on each side (payloads are handed over, never encoded). */
public class PayloadRegistrar {
    /** Handlers of payloads sent to the server (key: payload type id). */
    public static final Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> TO_SERVER = new ConcurrentHashMap<>();
    /** Handlers of payloads sent to the client. */
    public static final Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> TO_CLIENT = new ConcurrentHashMap<>();

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_SERVER.put(type, handler);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_CLIENT.put(type, handler);
        return this;
    }
}
