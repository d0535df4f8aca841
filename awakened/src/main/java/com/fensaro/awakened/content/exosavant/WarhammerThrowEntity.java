/*
 * A thrown hammer that carries the stack it was thrown with. The base projectile's onHit
 * dispatches to onHitEntity, so a hit on a foe first deals mastery-scaled weapon damage,
 * horizontal knockback and the tagged bonus. onHit then plays an anvil sound, hands a copy of the
 * stack back to the thrower or drops it, and discards the entity.
 */
package com.fensaro.awakened.content.exosavant;

import com.fensaro.awakened.content.AwakenedItems;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.progression.MasteryScaling;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The thrown Exo-Savant warhammer. It carries the thrower's hammer stack, strikes the first foe it
 * meets (with the tagged bonus) and, on any hit, returns the hammer to its thrower, or drops it
 * where it landed when the thrower is gone.
 */
public final class WarhammerThrowEntity extends ThrowableItemProjectile {
    /**
     * Base damage, scaled per thrower by MasteryScaling under BALANCE_KEY.
     */
    private static final float THROW_DAMAGE = 9f;
    private static final double KNOCKBACK = 0.8;
    private static final String BALANCE_KEY = "ExosavantWarhammerThrow";

    public WarhammerThrowEntity(EntityType<? extends WarhammerThrowEntity> type, Level level) {
        super(type, level);
    }

    /**
     * The hammer stack becomes the projectile's item, which returnHammer later copies back out.
     */
    public WarhammerThrowEntity(EntityType<? extends WarhammerThrowEntity> type, LivingEntity owner, Level level,
                                ItemStack hammer) {
        super(type, owner, level, hammer);
    }

    @Override
    protected Item getDefaultItem() {
        return AwakenedItems.EXOSAVANT_WARHAMMER.get();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        // Damage needs a server level and a ServerPlayer owner; without one the hit deals nothing,
        // but onHit still returns the hammer.
        if (!(level() instanceof ServerLevel server) || !(getOwner() instanceof ServerPlayer thrower)) return;
        // The thrower, and anyone Harm forbids, takes no damage.
        if (!(result.getEntity() instanceof LivingEntity target) || target == thrower || !Harm.allowed(thrower, target)) return;
        float dmg = MasteryScaling.scaledDamage(THROW_DAMAGE, thrower, BALANCE_KEY);
        if (Dmg.weaponHurt(target, server, Dmg.by(thrower, DamageTypes.PLAYER_ATTACK), dmg)) {
            // Knockback follows the flight flattened to horizontal: velocity (1.2, -0.5, 0.9)
            // gives (1.2, 0, 0.9), length 1.5, normalised (0.8, 0, 0.6), scaled to (0.64, 0,
            // 0.48), plus 0.3 upward.
            Vec3 push = getDeltaMovement().multiply(1, 0, 1);
            // A near-vertical drop has no usable horizontal direction, so only the small leftover
            // horizontal push and the lift remain.
            if (push.lengthSqr() > 1.0e-4) push = push.normalize().scale(KNOCKBACK);
            target.push(push.x, 0.3, push.z);
            target.hurtMarked = true;
            // The bonus runs only when weaponHurt reports the hit landed, and it is computed from
            // the scaled damage.
            ExoTags.applyTaggedBonus(thrower, target, server, dmg);
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // An already removed projectile must not hand the hammer back a second time.
        if (!(level() instanceof ServerLevel server) || isRemoved()) return;
        Fx.sound(server, position(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.8f,
                result instanceof BlockHitResult ? 0.9f : 0.6f);
        returnHammer(server);
        discard();
    }

    /** Back into the thrower's inventory, else onto the ground here. */
    private void returnHammer(ServerLevel server) {
        ItemStack hammer = getItem().copy();
        if (hammer.isEmpty()) return;
        // Only a living thrower in this same level gets the hammer back, and only when their
        // inventory takes it.
        if (getOwner() instanceof ServerPlayer thrower && thrower.isAlive() && thrower.level() == server
                && thrower.getInventory().add(hammer)) {
            return;
        }
        server.addFreshEntity(new ItemEntity(server, getX(), getY(), getZ(), hammer));
    }
}
