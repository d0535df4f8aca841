/*
 * Sends a command slot index and its new name from client to server.
 */
package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: rename the command slot {@link #slot}. The codec caps the name at 64 characters.
 */
public record CommandRenamePayload(int slot, String name) implements CustomPacketPayload {
    public static final Type<CommandRenamePayload> TYPE = new Type<>(AwId.of("command_rename"));
    /**
     * The 64 limit applies on both ends: a longer name fails to encode or decode instead of being
     * truncated, so a client must shorten the name before sending.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CommandRenamePayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, CommandRenamePayload::slot,
        ByteBufCodecs.stringUtf8(64), CommandRenamePayload::name,
        CommandRenamePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
