/*
 * Stores each player's aero visual state, built from whether GaleControl reports gliding, on a
 * player attachment; sync and clear both go through apply, which writes only on change.
 */
package com.fensaro.awakened.content.aero;

import com.fensaro.awakened.core.data.AeroVisual;
import com.fensaro.awakened.core.data.AwakenedAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Aero visual state kept on a player attachment; written only when it changes. */
public final class AeroVisualState {

    private AeroVisualState() {
    }

    public static AeroVisual get(Player player) {
        return player.getData(AwakenedAttachments.AERO_VISUAL);
    }

    public static void sync(ServerPlayer player) {
        if (player == null) {
            return;
        }
        apply(player, new AeroVisual(GaleControl.isGliding(player)));
    }

    public static void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        apply(player, AeroVisual.NONE);
    }

    private static void apply(ServerPlayer player, AeroVisual next) {
        // Comparing with equals skips setData when the value is unchanged, such as a player still
        // gliding on consecutive ticks.
        if (!get(player).equals(next)) {
            player.setData(AwakenedAttachments.AERO_VISUAL, next);
        }
    }
}
