/*
 * Carries one synced gliding flag. NONE is the not-gliding default, and the stream codec writes
 * just that flag as a single boolean.
 */
package com.fensaro.awakened.core.data;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Synced visual flag: whether the entity is gliding.
 */
public record AeroVisual(boolean gliding) {
    public static final AeroVisual NONE = new AeroVisual(false);

    public static final StreamCodec<RegistryFriendlyByteBuf, AeroVisual> STREAM_CODEC =
        StreamCodec.composite(ByteBufCodecs.BOOL, AeroVisual::gliding, AeroVisual::new);
}
