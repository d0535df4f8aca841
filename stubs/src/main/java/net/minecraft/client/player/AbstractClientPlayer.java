package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import com.zigythebird.playeranim.accessors.IAnimatedPlayer;
import com.zigythebird.playeranim.animation.PlayerAnimManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

/** Stand-in for net.minecraft.client.player.AbstractClientPlayer: a player as the client sees it. */
public abstract class AbstractClientPlayer extends Player implements IAnimatedPlayer {
    /** The player-animation library mixes its animation layers into every client player. */
    private final PlayerAnimManager animManager;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) { super(level, profile); animManager = new PlayerAnimManager(this); }

    @Override public PlayerAnimManager playerAnimLib$getAnimManager() { return animManager; }

    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(getUUID()); }
}
