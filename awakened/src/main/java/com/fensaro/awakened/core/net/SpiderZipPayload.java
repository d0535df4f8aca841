package com.fensaro.awakened.core.net;

import com.fensaro.awakened.core.AwId;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: a web zip action for the ability in {@code slot}. {@code mode}: 0 ground zip, 1 launch zip,
 * 2 yank {@code targetId}, 3 start the reel animation, 4 stop it and clear the tether; -1 is no target.
 */
public record SpiderZipPayload(int mode, int slot, int targetId) implements CustomPacketPayload {
    public static final Type<SpiderZipPayload> TYPE = new Type<>(AwId.of("spider_zip"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpiderZipPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SpiderZipPayload::mode,
            ByteBufCodecs.VAR_INT, SpiderZipPayload::slot,
            ByteBufCodecs.VAR_INT, SpiderZipPayload::targetId,
            SpiderZipPayload::new);

    public static SpiderZipPayload self(int slot, boolean launch) {
        return new SpiderZipPayload(launch ? 1 : 0, slot, -1);
    }

    public static SpiderZipPayload yank(int slot, int targetId) {
        return new SpiderZipPayload(2, slot, targetId);
    }

    public static SpiderZipPayload pull(int slot) {
        return new SpiderZipPayload(3, slot, -1);
    }

    public static SpiderZipPayload stop(int slot) {
        return new SpiderZipPayload(4, slot, -1);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
