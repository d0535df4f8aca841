/*
 * Snapshots the trade screen for the client in one message. It carries the stage code, the
 * partner's id and name, the power ids and mastery on each side, both ready flags and an arm tick
 * count. A hand-written codec writes and reads the ten fields in one fixed order, and closed()
 * builds the message that ends the screen.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: the trade screen's current state — stage, partner, the powers and mastery on each side, and who is ready.
 */
public record TradeScreenPayload(int stage, UUID partner, String partnerName, String givePower, String getPower,
                                 int giveMastery, int getMastery, boolean youReady, boolean partnerReady, int armTicks)
                implements CustomPacketPayload {

	public static final Type<TradeScreenPayload> TYPE = new Type<>(AwId.of("trade_screen"));

	public static final int STAGE_PROPOSE = 0;

	public static final int STAGE_REVIEW = 1;

	public static final int STAGE_FINAL = 2;

	public static final int STAGE_CLOSED = 3;

	/** A payload that tells the client the trade screen is closed. */
	public static TradeScreenPayload closed() {
		// Every other field gets a placeholder (a zero UUID, empty strings, zeros and false), so
		// the codec has non-null values to write.
		return new TradeScreenPayload(STAGE_CLOSED, new UUID(0, 0), "", "", "", 0, 0, false, false, 0);
	}

	public static final StreamCodec<RegistryFriendlyByteBuf, TradeScreenPayload> STREAM_CODEC = StreamCodec.of(
			(buf, p) -> write(buf, p),
			buf -> read(buf));

	private static void write(RegistryFriendlyByteBuf buf, TradeScreenPayload p) {
		buf.writeVarInt(p.stage);
		buf.writeUUID(p.partner);
		buf.writeUtf(p.partnerName);
		buf.writeUtf(p.givePower);
		buf.writeUtf(p.getPower);
		buf.writeVarInt(p.giveMastery);
		buf.writeVarInt(p.getMastery);
		buf.writeBoolean(p.youReady);
		buf.writeBoolean(p.partnerReady);
		buf.writeVarInt(p.armTicks);
	}

	private static TradeScreenPayload read(RegistryFriendlyByteBuf buf) {
		// Java evaluates constructor arguments left to right, so these reads follow write()'s
		// order; keep both in step when adding a field.
		return new TradeScreenPayload(buf.readVarInt(), buf.readUUID(), buf.readUtf(), buf.readUtf(), buf.readUtf(),
				buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readBoolean(), buf.readVarInt());
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
