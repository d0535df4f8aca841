/*
 * Holds the grip state that TideHookAbility writes onto the caster as an entity data attachment.
 * grip stores the target's entity ID and wet flag, and clear resets the state to NONE.
 */
package com.fensaro.awakened.content.hydro;

import com.fensaro.awakened.core.data.AwakenedAttachments;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Synced visual state of Tide Hook's grip: the gripped target's entity ID
 * (or {@code -1} when not gripping) and whether the cast was wet.
 */
public record TideHookVisual(int target, boolean wet) {
    /**
     * -1 is the not-gripping marker tested by gripping().
     */
    public static final TideHookVisual NONE = new TideHookVisual(-1, false);

    /**
     * Field order fixes the wire order: a var-int target first, then the wet boolean.
     */
    public static final StreamCodec<ByteBuf, TideHookVisual> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TideHookVisual::target,
            ByteBufCodecs.BOOL, TideHookVisual::wet,
            TideHookVisual::new);

    public static TideHookVisual of(Entity entity) {
        return entity.getData(AwakenedAttachments.TIDE_HOOK_VISUAL);
    }

    public boolean gripping() { return target >= 0; }

    static void grip(ServerPlayer player, Entity target, boolean wet) {
        player.setData(AwakenedAttachments.TIDE_HOOK_VISUAL, new TideHookVisual(target.getId(), wet));
    }

    static void clear(ServerPlayer player) {
        // Writes only when a grip is set, so clearing an already cleared caster leaves the
        // attachment untouched.
        if (of(player).gripping()) {
            player.setData(AwakenedAttachments.TIDE_HOOK_VISUAL, NONE);
        }
    }
}
