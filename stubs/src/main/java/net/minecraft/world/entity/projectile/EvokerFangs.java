package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.projectile.EvokerFangs, the host's evoker fangs: keep their caster and warm-up. */
public class EvokerFangs extends Entity implements TraceableEntity {
    private LivingEntity owner;
    private int warmupDelay;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) { super(type, level); }
    public EvokerFangs(Level level, double x, double y, double z, float yRot, int warmupDelay, LivingEntity owner) {
        this(EntityType.EVOKER_FANGS, level);
        this.warmupDelay = warmupDelay;
        this.owner = owner;
        setYRot(yRot * (180f / (float) Math.PI));
        setPos(x, y, z);
    }

    @Override public void tick() { super.tick(); if (--warmupDelay < -20) discard(); }
    @Override public LivingEntity getOwner() { return owner; }
}
