/*
 * Carries whether the held root is planted as one boolean, rooted, under the held_root id. The
 * codec writes a single byte and rebuilds a new record from it on decode.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Whether the held root is planted. */
public record HeldRootPayload(boolean rooted) implements CustomPacketPayload {
    public static final Type<HeldRootPayload> TYPE = new Type<>(AwId.of("held_root"));
    /**
     * BOOL writes one byte, so a payload of true or false always takes exactly one byte of body.
     * The rooted accessor supplies the value on encode, and the constructor receives it on decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HeldRootPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, HeldRootPayload::rooted, HeldRootPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
