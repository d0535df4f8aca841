package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.boss.wither.WitherBoss, the host's wither. */
public class WitherBoss extends Monster {
    /**
     * Unlike the game's, this WitherBoss is no RangedAttackMob.
     */
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) { super(type, level); }
}
