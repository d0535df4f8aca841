/*
 * Carries the single boolean for the realistic_movement setting, encoded as one byte through a
 * composite codec.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Carries the effective {@code realistic_movement} setting. */
public record SyncRealisticMovementPayload(boolean enabled) implements CustomPacketPayload {

    public static final Type<SyncRealisticMovementPayload> TYPE = new Type<>(AwId.of("sync_realistic_movement"));

    /**
     * A single-field composite: one BOOL that maps directly to the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncRealisticMovementPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, SyncRealisticMovementPayload::enabled,
            SyncRealisticMovementPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
