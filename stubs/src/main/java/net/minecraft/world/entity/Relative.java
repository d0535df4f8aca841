package net.minecraft.world.entity;

/** Stand-in for net.minecraft.world.entity.Relative, the host's teleport components taken as relative. */
public enum Relative { X, Y, Z, Y_ROT, X_ROT, DELTA_X, DELTA_Y, DELTA_Z, ROTATE_DELTA }
