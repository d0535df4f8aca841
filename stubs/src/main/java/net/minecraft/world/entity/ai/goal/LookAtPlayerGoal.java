package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Stand-in for net.minecraft.world.entity.ai.goal.LookAtPlayerGoal, the host's goal of watching a nearby entity. */
public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    protected final Class<? extends LivingEntity> lookAtType;
    protected final float lookDistance;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> type, float distance) {
        this.mob = mob; this.lookAtType = type; this.lookDistance = distance;
        setFlags(EnumSet.of(Flag.LOOK));
    }
    /**
     * Always false here, so it never runs; the game's starts when something is near.
     */
    @Override public boolean canUse() { return false; }
}
