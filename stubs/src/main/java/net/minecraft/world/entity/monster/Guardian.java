package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.monster.Guardian, the host's guardian: keeps its beam target. */
public class Guardian extends Monster {
    private LivingEntity attackTarget;

    public Guardian(EntityType<? extends Guardian> type, Level level) { super(type, level); }
    public boolean hasActiveAttackTarget() { return attackTarget != null; }
    public LivingEntity getActiveAttackTarget() { return attackTarget; }
    void setActiveAttackTarget(int id) { attackTarget = level().getEntity(id) instanceof LivingEntity living ? living : null; }
    @Override public boolean canBreatheUnderwater() { return true; }
}
