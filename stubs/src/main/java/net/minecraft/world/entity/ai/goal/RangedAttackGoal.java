package net.minecraft.world.entity.ai.goal;

/** Stand-in for net.minecraft.world.entity.ai.goal.RangedAttackGoal, the host's class of that name: only what the mod calls. */
public class RangedAttackGoal {
}
