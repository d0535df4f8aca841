package com.fensaro.awakened.core.npc;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;

/**
 * The stock hurt-by goal with a longer unseen memory, so the grudge doesn't expire as
 * soon as the attacker steps out of sight.
 */
final class NpcHurtByTargetGoal extends HurtByTargetGoal {

    NpcHurtByTargetGoal(PathfinderMob mob) {
        super(mob);
    }

    @Override
    public void start() {
        super.start();
        // 600 ticks is 30 seconds at 20 ticks per second, and it is applied again on each start.
        unseenMemoryTicks = 600;
    }
}
