/*
 * Answers whether a player's movement state rules out being pulled, either as riding, gliding or
 * creative flight, or those plus lava or spectator mode.
 */
package com.fensaro.awakened.core;

import net.minecraft.world.entity.player.Player;

/**
 * Checks on a player's movement state for effects that pull the body.
 */
public final class PulledBody {

    private PulledBody() {
    }

    /**
     * Whether the player is riding, gliding or flying.
     */
    public static boolean carried(Player player) {
        return player.isPassenger() || player.isFallFlying() || player.getAbilities().flying;
    }

    /**
     * {@link #carried} plus being in lava or in spectator mode.
     */
    public static boolean mustLetGo(Player player) {
        // The stricter check: every state in carried, plus two that carried leaves out.
        return carried(player) || player.isInLava() || player.isSpectator();
    }
}
