package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

/** Stand-in for net.minecraft.world.damagesource.CombatRules, the host's class of that name: armour reduces damage. */
public final class CombatRules {
    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor, float toughness) {
        float effective = Math.clamp(armor - damage / (2 + toughness / 4), armor * 0.2F, 20F);
        return damage * (1 - effective / 25);
    }
}
