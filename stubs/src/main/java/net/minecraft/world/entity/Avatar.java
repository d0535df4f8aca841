package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.Avatar, the host's humanoid base of players and mannequins. */
public abstract class Avatar extends LivingEntity {
    protected Avatar(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }
}
