/*
 * Pushes one server flag to the client, whether trading is allowed. It is encoded as a single
 * boolean and restored through the record constructor.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: whether trading is allowed. */
public record SyncTradeRulePayload(boolean allowed) implements CustomPacketPayload {

	/**
	 * The id that type() returns to identify this message.
	 */
	public static final Type<SyncTradeRulePayload> TYPE = new Type<>(AwId.of("sync_trade_rule"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SyncTradeRulePayload> STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.BOOL, SyncTradeRulePayload::allowed,
			SyncTradeRulePayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
