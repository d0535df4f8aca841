package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: a quest board action (an index into {@code QuestBoard.Action}) on {@code slot};
 * {@code questId} is empty when the action names no quest.
 */
public record QuestActionPayload(int action, int slot, String questId) implements CustomPacketPayload {
    public static final Type<QuestActionPayload> TYPE = new Type<>(AwId.of("quest_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, QuestActionPayload::action,
            ByteBufCodecs.VAR_INT, QuestActionPayload::slot,
            ByteBufCodecs.STRING_UTF8, QuestActionPayload::questId,
            QuestActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
