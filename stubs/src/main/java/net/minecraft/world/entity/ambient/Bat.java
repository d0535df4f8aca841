package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.ambient.Bat, the host's bat. */
public class Bat extends Mob {
    /**
     * Extends Mob here; the game's Bat is an AmbientCreature.
     */
    public Bat(EntityType<? extends Bat> type, Level level) { super(type, level); }
}
