package net.minecraft.world.entity;

/** Stand-in for net.minecraft.world.entity.MobCategory, the host's spawn category. */
public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, AXOLOTLS, UNDERGROUND_WATER_CREATURE, WATER_CREATURE, WATER_AMBIENT, MISC;

    public int getDespawnDistance() { return 128; }
}
