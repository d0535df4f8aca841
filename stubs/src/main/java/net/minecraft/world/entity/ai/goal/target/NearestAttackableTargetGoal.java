package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

/** Stand-in for net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal, the host's goal of targeting the nearest entity of a class. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    private final TargetingConditions.Selector selector;

    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee) { this(mob, type, mustSee, null); }
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee, TargetingConditions.Selector selector) {
        super(mob, mustSee);
        this.targetType = type;
        this.selector = selector;
    }

    public NearestAttackableTargetGoal<T> setUnseenMemoryTicks(int ticks) { unseenMemoryTicks = ticks; return this; }

    /**
     * Searches on every call and ignores mustSee; the game's goal searches only on random calls by
     * default and can require sight.
     */
    @Override public boolean canUse() {
        if (!(mob.level() instanceof ServerLevel level)) return false;
        double r = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        targetMob = level.getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(r, 4, r),
                        e -> e != mob && e.isAlive() && mob.canAttack(e) && (selector == null || selector.test(e, level))
                                && mob.distanceTo(e) <= Math.max(2, r * e.getVisibilityPercent(mob)))
                .stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        return targetMob != null;
    }
}
