package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.projectile.EvokerFangs, the host's evoker fangs: keeps their caster. */
public class EvokerFangs extends Entity implements TraceableEntity {
    private LivingEntity owner;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) { super(type, level); }
    public void setOwner(LivingEntity owner) { this.owner = owner; }
    @Override public LivingEntity getOwner() { return owner; }
}
