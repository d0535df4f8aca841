package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation, the host's navigation for swimmers. */
public class WaterBoundPathNavigation extends PathNavigation {
    public WaterBoundPathNavigation(Mob mob, Level level) { super(mob, level); }
}
