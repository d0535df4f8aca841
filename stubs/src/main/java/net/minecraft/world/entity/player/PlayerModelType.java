package net.minecraft.world.entity.player;

/** Stand-in for net.minecraft.world.entity.player.PlayerModelType, the host's arm width of a player model. */
public enum PlayerModelType { SLIM, WIDE }
