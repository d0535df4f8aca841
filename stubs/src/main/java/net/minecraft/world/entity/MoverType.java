package net.minecraft.world.entity;

/** Stand-in for net.minecraft.world.entity.MoverType, the host's cause of a move. */
public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER
}
