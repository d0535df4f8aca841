package com.fensaro.awakened.core;

import net.minecraft.server.level.ServerPlayer;

/**
 * Temporary survival flight for powers that lift the player. Creative and spectator players keep
 * their own flight: revoke never takes it from them.
 */
public final class TempFlight {

    private TempFlight() {}

    /** Allows flight and starts flying. */
    public static void grant(ServerPlayer player) {
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.resetFallDistance();
        player.onUpdateAbilities();
    }

    public static void revoke(ServerPlayer player) {
        revoke(player, false);
    }

    /** Ends the flight; {@code softLanding} also clears the fall distance gathered so far. */
    public static void revoke(ServerPlayer player, boolean softLanding) {
        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = false;
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
        if (softLanding) player.resetFallDistance();
    }
}
