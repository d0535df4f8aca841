package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;
import java.util.UUID;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;

/** Stand-in for net.minecraft.network.FriendlyByteBuf: a netty buffer view with var-int, string and UUID helpers. */
public class FriendlyByteBuf extends WrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public FriendlyByteBuf writeVarInt(int v) {
        ByteBufCodecs.VAR_INT.encode(this, v);
        return this;
    }

    public int readVarInt() { return ByteBufCodecs.VAR_INT.decode(this); }

    public FriendlyByteBuf writeVarLong(long v) {
        ByteBufCodecs.VAR_LONG.encode(this, v);
        return this;
    }

    public long readVarLong() { return ByteBufCodecs.VAR_LONG.decode(this); }

    public FriendlyByteBuf writeUtf(String s) {
        ByteBufCodecs.STRING_UTF8.encode(this, s);
        return this;
    }

    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        ByteBufCodecs.stringUtf8(maxLength).encode(this, s);
        return this;
    }

    public String readUtf() { return ByteBufCodecs.STRING_UTF8.decode(this); }
    public String readUtf(int maxLength) { return ByteBufCodecs.stringUtf8(maxLength).decode(this); }

    public FriendlyByteBuf writeUUID(UUID id) {
        UUIDUtil.STREAM_CODEC.encode(this, id);
        return this;
    }

    public UUID readUUID() { return UUIDUtil.STREAM_CODEC.decode(this); }
}
