package net.minecraft.world.entity.animal.bee;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.animal.bee.Bee, the host's bee. */
public class Bee extends PathfinderMob implements FlyingAnimal {
    public Bee(EntityType<? extends Bee> type, Level level) { super(type, level); }
    /**
     * Always false here; the game's reports whether it stung.
     */
    public boolean hasStung() { return false; }
}
