package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Stand-in for net.minecraft.world.entity.projectile.arrow.AbstractArrow, the host's arrow-like projectile. */
public abstract class AbstractArrow extends Projectile {
    private boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    @Override protected double getDefaultGravity() { return 0.05; }
    /** Flies (hitting what it crosses) with drag and gravity until it sticks in a block. */
    @Override public void tick() {
        super.tick();
        if (inGround) return;
        flyAndHit();
        setDeltaMovement(getDeltaMovement().scale(0.99).add(0, -getGravity(), 0));
    }
    /** An entity hit: damage by the arrow's speed (2 per block a tick, rounded up), then the arrow is gone. */
    @Override protected void onHitEntity(EntityHitResult hit) {
        if (level() instanceof ServerLevel sl) hit.getEntity().hurtServer(sl, damageSources().arrow(this, getOwner() == null ? this : getOwner()), (float) Math.ceil(getDeltaMovement().length() * 2));
        discard();
    }
    /** A block hit: the arrow sticks where it struck. */
    @Override protected void onHitBlock(BlockHitResult hit) {
        inGround = true;
        setDeltaMovement(Vec3.ZERO);
    }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickup, ItemStack weapon) {
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
    }
}
