package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

/** Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode: the local game mode and block breaking state. */
public class MultiPlayerGameMode {
    public GameType gameType = GameType.SURVIVAL;
    public boolean destroying;

    public GameType getGameModeForPlayer() { return gameType; }
    public boolean isDestroying() { return destroying; }
    public void stopDestroyBlock() { destroying = false; }
}
