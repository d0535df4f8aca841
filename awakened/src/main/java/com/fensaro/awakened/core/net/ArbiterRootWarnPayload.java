package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: warning of an impending Arbiter root burst — whether the player is inside it and how many ticks
 * remain until it bursts.
 */
public record ArbiterRootWarnPayload(boolean inside, int ticksToBurst) implements CustomPacketPayload {
    public static final Type<ArbiterRootWarnPayload> TYPE = new Type<>(AwId.of("arbiter_root_warn"));

    /**
     * The flag is written before the tick count. A negative tick count would cost five var-int
     * bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ArbiterRootWarnPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.BOOL, ArbiterRootWarnPayload::inside,
        ByteBufCodecs.VAR_INT, ArbiterRootWarnPayload::ticksToBurst,
        ArbiterRootWarnPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
