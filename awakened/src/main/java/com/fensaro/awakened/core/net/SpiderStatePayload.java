/*
 * Sends the server-confirmed web swing state to a client: swinging and hanging flags, the anchor
 * point and which arm fired. A shared IDLE constant covers the not-swinging case.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: the confirmed web swing state — swinging, hanging, the anchor and the firing arm. */
public record SpiderStatePayload(boolean swinging, boolean hanging, double anchorX, double anchorY, double anchorZ, boolean leftArm) implements CustomPacketPayload {
    public static final Type<SpiderStatePayload> TYPE = new Type<>(AwId.of("spider_state"));
    /**
     * The six fields are, in order, two booleans, three 8-byte doubles and one boolean, giving a
     * fixed 27-byte body: 1 + 1 + 24 + 1.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpiderStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, SpiderStatePayload::swinging,
            ByteBufCodecs.BOOL, SpiderStatePayload::hanging,
            ByteBufCodecs.DOUBLE, SpiderStatePayload::anchorX,
            ByteBufCodecs.DOUBLE, SpiderStatePayload::anchorY,
            ByteBufCodecs.DOUBLE, SpiderStatePayload::anchorZ,
            ByteBufCodecs.BOOL, SpiderStatePayload::leftArm,
            SpiderStatePayload::new);

    /** Not swinging. */
    public static final SpiderStatePayload IDLE = new SpiderStatePayload(false, false, 0, 0, 0, false);

    /**
     * type() returns TYPE, the id the receiver matches to this codec.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
