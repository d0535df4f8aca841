/*
 * Tells the client to open Catalyst branch selection. It carries how many branches may be picked,
 * an experience cost, an off-hand flag, and two lists of branch ids that cannot be chosen. The
 * codec writes the five fields in declaration order as var-ints, a boolean and two length-prefixed
 * string lists.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: open the Catalyst branch selection. {@code picks} branches may be taken; the ones listed in
 * {@code locked} or {@code unavailable} cannot be selected.
 */
public record OpenCatalystSelectPayload(int picks, int xpCost, boolean offHand, List<String> locked, List<String> unavailable)
        implements CustomPacketPayload {

    public static final Type<OpenCatalystSelectPayload> TYPE = new Type<>(AwId.of("catalyst_select"));

    /**
     * Neither picks nor xpCost is clamped on decode, so the receiver gets whatever ints the sender
     * wrote.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenCatalystSelectPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, OpenCatalystSelectPayload::picks,
            ByteBufCodecs.VAR_INT, OpenCatalystSelectPayload::xpCost,
            ByteBufCodecs.BOOL, OpenCatalystSelectPayload::offHand,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), OpenCatalystSelectPayload::locked,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), OpenCatalystSelectPayload::unavailable,
            OpenCatalystSelectPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
