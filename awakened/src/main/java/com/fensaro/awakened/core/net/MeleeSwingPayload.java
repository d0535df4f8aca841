/*
 * An empty melee_swing packet. The unit codec writes nothing and every decode returns the shared
 * INSTANCE, so the packet's arrival itself is the event being reported.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MeleeSwingPayload() implements CustomPacketPayload {
    public static final MeleeSwingPayload INSTANCE = new MeleeSwingPayload();
    public static final Type<MeleeSwingPayload> TYPE = new Type<>(AwId.of("melee_swing"));
    /**
     * Because the codec never reads a byte, the packet cannot carry a hand, target or strength.
     * Anything like that would need a composite codec and record components instead.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MeleeSwingPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
