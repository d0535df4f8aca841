package net.neoforged.neoforge.attachment;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Stand-in for NeoForge's AttachmentSync: after each tick, a synced attachment whose value changed on a server-side
 * holder is encoded with its type's sync codec and decoded onto the client's copy of that holder (one removed on the
 * server is removed on the client).
 */
public final class AttachmentSync {
    /** What was last sent for each holder, per type: the encoded bytes. */
    private final Map<IAttachmentHolder, Map<AttachmentType<?>, byte[]>> sent = new java.util.WeakHashMap<>();

    /** Sends the changed synced attachments of the server's holder to the client's. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void sync(IAttachmentHolder server, IAttachmentHolder client) {
        Map<AttachmentType<?>, byte[]> last = sent.computeIfAbsent(server, h -> new HashMap<>());
        Map<AttachmentType<?>, Object> values = server.attachmentMap();
        List<AttachmentType<?>> types;
        synchronized (values) { types = List.copyOf(values.keySet()); }
        for (AttachmentType<?> type : types) {
            if (type.syncCodec == null) continue;
            Object value = values.get(type);
            if (value == null) continue;
            ByteBuf buf = Unpooled.buffer();
            ((StreamCodec) type.syncCodec).encode(new RegistryFriendlyByteBuf(buf), value);
            byte[] bytes = ByteBufUtil.getBytes(buf);
            if (Arrays.equals(bytes, last.get(type))) continue;
            last.put(type, bytes);
            client.setData((AttachmentType) type, ((StreamCodec) type.syncCodec).decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes))));
        }
        for (AttachmentType<?> type : List.copyOf(last.keySet())) {
            if (!values.containsKey(type)) {
                last.remove(type);
                client.removeData(type);
            }
        }
    }

    /** Forgets a holder the client no longer has (its next sync sends everything again). */
    public void forget(IAttachmentHolder server) { sent.remove(server); }
}
