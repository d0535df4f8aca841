package com.fensaro.awakened.content.command;

import com.fensaro.awakened.core.PowerService;

import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * One accessor for a caster's mastery level, shared by server and client code. On the server it reads the
 * player's power data; on the client it asks the installed client view.
 */
public final class CommandMastery
{
    /**
     * Until a client view is installed, every player that is not a server player reads as mastery
     * 0.
     */
    private static ToIntFunction<Player> clientView = v -> 0;

    private CommandMastery() {}

    /** Installs the lookup used for players that are not server players. */
    public static void clientView (ToIntFunction<Player> view) { clientView = view; }

    public static int of (Player viewer) {
        // Server players always read their power data; the client view is only consulted for other
        // players.
        if (viewer instanceof ServerPlayer sp) return PowerService.data(sp).masteryLevel();
        return clientView.applyAsInt(viewer);
    }
}
