package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.monster.Blaze, the host's blaze. */
public class Blaze extends Monster {
    public Blaze(EntityType<? extends Blaze> type, Level level) { super(type, level); }
}
