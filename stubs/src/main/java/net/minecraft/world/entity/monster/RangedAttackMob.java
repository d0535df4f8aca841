package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;

/** Stand-in for net.minecraft.world.entity.monster.RangedAttackMob, the host's mob able to shoot. */
public interface RangedAttackMob {
    void performRangedAttack(LivingEntity target, float power);
}
