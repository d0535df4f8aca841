package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: a soul menu action on {@code soulType}: 0 select, 1 change wave weight by {@code amount},
 * 2 discard {@code amount} (0 = all), 3 toggle the bank lock, 4 blacklist, 5 unblacklist.
 */
public record SoulMenuPayload(int action, String soulType, int amount) implements CustomPacketPayload {
    public static final Type<SoulMenuPayload> TYPE = new Type<>(AwId.of("soul_menu"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SoulMenuPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SoulMenuPayload::action,
            ByteBufCodecs.STRING_UTF8, SoulMenuPayload::soulType,
            ByteBufCodecs.VAR_INT, SoulMenuPayload::amount,
            SoulMenuPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
