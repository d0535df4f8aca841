package com.fensaro.awakened.content.chronokinetic;

import com.fensaro.awakened.core.data.AwakenedAttachments;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.Entity;

/**
 * Whether a body is held still by a chronokinetic effect (a time stop or stasis), synced to clients so they can draw
 * it as held. Set from the server's freeze state by {@link ChronoEvents}; never saved.
 */
public record ChronoHeld(boolean held) {
    public static final ChronoHeld NONE = new ChronoHeld(false);
    static final ChronoHeld HELD = new ChronoHeld(true);

    public static final StreamCodec<ByteBuf, ChronoHeld> STREAM_CODEC =
            ByteBufCodecs.BOOL.map(h -> h ? HELD : NONE, ChronoHeld::held);

    /** True while {@code entity} is held; false for bodies that never were. */
    public static boolean isHeld(Entity entity) {
        return entity.hasData(AwakenedAttachments.CHRONO_HELD) && entity.getData(AwakenedAttachments.CHRONO_HELD).held();
    }
}
