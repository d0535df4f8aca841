/*
 * Describes a sound tied to an entity id and a position, keyed by a name, with its event,
 * category, volume, pitch, range, length and a stop flag, under the loop_sound id. Because the
 * codec is written by hand with StreamCodec.of, the encoder and decoder lambdas must list the
 * fields in exactly the same order.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.core.Holder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * A sound bound to an entity and a position, keyed by the entity and a name; {@code stop} marks a stop request.
 */
public record LoopSoundPayload(int entityId, double x, double y, double z, String key,
                               Holder<SoundEvent> sound, SoundSource source, float volume, float pitch,
                               float beamRange, int lengthTicks, boolean stop) implements CustomPacketPayload {
    public static final Type<LoopSoundPayload> TYPE = new Type<>(AwId.of("loop_sound"));
    /**
     * The decoder rebuilds the record by reading in the encoder's write order: VarInt id, three
     * doubles, the key string, the sound holder, the category ordinal, three floats, a VarInt
     * length and a boolean. A field inserted in one lambda but not the other shifts every later
     * read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LoopSoundPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.entityId);
                buf.writeDouble(p.x);
                buf.writeDouble(p.y);
                buf.writeDouble(p.z);
                buf.writeUtf(p.key);
                // The holder goes through SoundEvent's own codec, which relies on the
                // registry-aware buffer. This is why the payload codec is typed on
                // RegistryFriendlyByteBuf.
                SoundEvent.STREAM_CODEC.encode(buf, p.sound);
                // The category travels as its enum ordinal and is read back through
                // SoundSource.values(). Both sides must therefore share the same constant order
                // for the decoded category to match.
                buf.writeVarInt(p.source.ordinal());
                buf.writeFloat(p.volume);
                buf.writeFloat(p.pitch);
                buf.writeFloat(p.beamRange);
                buf.writeVarInt(p.lengthTicks);
                buf.writeBoolean(p.stop);
            },
            buf -> new LoopSoundPayload(
                    buf.readVarInt(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readUtf(),
                    SoundEvent.STREAM_CODEC.decode(buf),
                    SoundSource.values()[buf.readVarInt()],
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readVarInt(),
                    buf.readBoolean()
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
