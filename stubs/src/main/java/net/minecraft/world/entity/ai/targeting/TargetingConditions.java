package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for net.minecraft.world.entity.ai.targeting.TargetingConditions, the host's target filter. */
public class TargetingConditions {
    @FunctionalInterface
    public interface Selector {
        boolean test(LivingEntity entity, ServerLevel level);
    }
}
