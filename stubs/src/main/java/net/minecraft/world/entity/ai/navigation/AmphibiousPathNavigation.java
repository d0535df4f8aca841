package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation, the host's navigation for land-and-water mobs. */
public class AmphibiousPathNavigation extends PathNavigation {
    public AmphibiousPathNavigation(Mob mob, Level level) { super(mob, level); }
}
