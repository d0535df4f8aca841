package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** Stand-in for net.minecraft.server.level.ServerPlayerGameMode, the host's per-player game mode. */
public class ServerPlayerGameMode {
    private GameType gameType = GameType.SURVIVAL;

    public GameType getGameModeForPlayer() { return gameType; }
    public boolean changeGameModeForPlayer(GameType type) { boolean changed = type != gameType; gameType = type; return changed; }
    public boolean isCreative() { return gameType == GameType.CREATIVE; }
}
