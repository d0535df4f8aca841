/*
 * Signals that the Catalyst offer was dismissed with a message that writes nothing to the buffer,
 * so the arrival of its type id is the whole signal.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: the player closed the Catalyst offer without answering it through {@link CatalystChoicePayload}.
 * Carries no data.
 */
public record CatalystOfferClosedPayload() implements CustomPacketPayload {

	public static final Type<CatalystOfferClosedPayload> TYPE = new Type<>(AwId.of("catalyst_offer_closed"));

	/**
	 * Decoding returns this same instance every time, since a record with no fields has nothing to
	 * tell instances apart.
	 */
	public static final CatalystOfferClosedPayload INSTANCE = new CatalystOfferClosedPayload();

	public static final StreamCodec<RegistryFriendlyByteBuf, CatalystOfferClosedPayload> STREAM_CODEC =
			StreamCodec.unit(INSTANCE);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
