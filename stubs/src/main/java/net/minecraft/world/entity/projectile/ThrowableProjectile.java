package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.projectile.ThrowableProjectile, the host's thrown projectile: flies by its motion (hitting what it crosses), with drag and gravity each tick. */
public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) { super(type, level); }
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity owner, Level level) {
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
    }

    @Override protected double getDefaultGravity() { return 0.03; }
    @Override public void tick() {
        super.tick();
        flyAndHit();
        setDeltaMovement(getDeltaMovement().scale(0.99).add(0, -getGravity(), 0));
    }
}
