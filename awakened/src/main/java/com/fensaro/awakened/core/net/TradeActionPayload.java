/*
 * Sends a trade screen action from client to server as an int code plus the UUID of the player it
 * targets. The codes are the four constants below. The codec writes the code as a var-int followed
 * by the UUID.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: a trade screen action. {@code action} is one of {@link #SEND}, {@link #ACCEPT}, {@link #CONFIRM} or
 * {@link #CANCEL}, aimed at {@code partner}.
 */
public record TradeActionPayload(int action, UUID partner) implements CustomPacketPayload {

	public static final Type<TradeActionPayload> TYPE = new Type<>(AwId.of("trade_action"));

	/**
	 * Decoding accepts any int for action, not only these four codes.
	 */
	public static final int SEND = 0;
	public static final int ACCEPT = 1;
	public static final int CONFIRM = 2;
	public static final int CANCEL = 3;

	public static final StreamCodec<RegistryFriendlyByteBuf, TradeActionPayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, TradeActionPayload::action,
			UUIDUtil.STREAM_CODEC, TradeActionPayload::partner,
			TradeActionPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
