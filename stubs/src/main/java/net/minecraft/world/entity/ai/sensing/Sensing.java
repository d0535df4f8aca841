package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Stand-in for net.minecraft.world.entity.ai.sensing.Sensing, the host's per-mob sight check. */
public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) { this.mob = mob; }
    public boolean hasLineOfSight(Entity e) { return mob.hasLineOfSight(e); }
}
