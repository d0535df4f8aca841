/*
 * Sends the on/off state of every passive toggle of the player's power to the client, with all
 * keys in one message instead of one change at a time.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: every passive toggle key of the player's power and whether it is on. */
public record PassiveToggleSyncPayload(Map<String, Boolean> states) implements CustomPacketPayload {
    public static final Type<PassiveToggleSyncPayload> TYPE = new Type<>(AwId.of("passive_toggle_sync"));
    /**
     * Writes the entry count, then each key and flag; the factory ignores the size and decodes
     * into a fresh mutable HashMap.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PassiveToggleSyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.map(size -> new HashMap<>(), ByteBufCodecs.STRING_UTF8, ByteBufCodecs.BOOL), PassiveToggleSyncPayload::states,
            PassiveToggleSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
