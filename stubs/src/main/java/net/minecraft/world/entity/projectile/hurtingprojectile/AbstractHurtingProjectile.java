package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** Stand-in for net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile, the host's fireball-like projectile. */
public abstract class AbstractHurtingProjectile extends Projectile {
    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) { super(type, level); }
    /** Flies straight by its motion (hitting what it crosses), slowed a little by the air. */
    @Override public void tick() {
        super.tick();
        flyAndHit();
        setDeltaMovement(getDeltaMovement().scale(0.95));
    }
}
