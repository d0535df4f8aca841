/*
 * Tells a client to play an animation on one entity, which it names by network id, while the clip
 * is named by its id path as a string.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: entity {@code entityId} plays the animation with this id path. */
public record PlayAnimationPayload(int entityId, String animation) implements CustomPacketPayload {
    public static final Type<PlayAnimationPayload> TYPE = new Type<>(AwId.of("play_animation"));
    /**
     * The entity id goes first as a varint, then the clip name as a UTF-8 string, and the
     * constructor receives them in that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayAnimationPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PlayAnimationPayload::entityId,
            ByteBufCodecs.STRING_UTF8, PlayAnimationPayload::animation,
            PlayAnimationPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
