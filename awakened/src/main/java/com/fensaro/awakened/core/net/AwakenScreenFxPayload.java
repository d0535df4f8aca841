package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: a screen effect in {@code color} (packed RGB) lasting {@code duration} ticks;
 * {@link #shakeOnly} selects the shake-only variant.
 */
public record AwakenScreenFxPayload(int color, int duration, boolean shakeOnly) implements CustomPacketPayload {
    public static final Type<AwakenScreenFxPayload> TYPE = new Type<>(AwId.of("awaken_screen_fx"));

    /** The default variant, {@code shakeOnly} false. */
    public AwakenScreenFxPayload(int color, int duration) {
        // Callers that only want the full effect can omit the flag.
        this(color, duration, false);
    }

    /**
     * Colour goes as a var-int, so a 24-bit RGB takes up to four bytes. A value with the top bit
     * set is negative and takes five.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AwakenScreenFxPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, AwakenScreenFxPayload::color,
        ByteBufCodecs.VAR_INT, AwakenScreenFxPayload::duration,
        ByteBufCodecs.BOOL, AwakenScreenFxPayload::shakeOnly,
        AwakenScreenFxPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
