package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.monster.Vex, the host's vex. */
public class Vex extends Monster {
    public Vex(EntityType<? extends Vex> type, Level level) { super(type, level); }
}
