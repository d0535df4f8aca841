package net.minecraft.world.entity.player;

/** Stand-in for net.minecraft.world.entity.player.PlayerModelPart, the host's toggleable skin layers. */
public enum PlayerModelPart { CAPE, JACKET, LEFT_SLEEVE, RIGHT_SLEEVE, LEFT_PANTS_LEG, RIGHT_PANTS_LEG, HAT }
