package com.fensaro.awakened.content.aero;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.OwnedProjectile;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/**
 * Air Cut crescent wave: reuses the vanilla throwable feather physics for travel.
 * It is owned by the caster, hits each allowed target once while ignoring its owner, and feeds
 * Aerokinetic mastery/quest progress.
 */
public final class AeroCrescentEntity extends ThrowableItemProjectile implements OwnedProjectile {

    @Override
    public Entity shooter() {
        return getOwner();
    }

    @Override
    public float shotDamage() {
        return damage;
    }

    private static final double WIDTH_RADIUS = 0.9;
    private static final double HEIGHT_RADIUS = 0.35;

    private float damage = 7.0F;
    private boolean pierce;
    private int maxLifeTicks = 20;
    /**
     * Entity ids of targets already struck. Each target is hit at most once per crescent, even
     * with pierce.
     */
    private final Set<Integer> hit = new HashSet<>();
    private int fightablesStruck;
    /**
     * The feat fires exactly when the second counted foe is struck. Later foes push the counter
     * past 2, so the feat never repeats for the same crescent.
     */
    private static final int PIERCE_FEAT_TARGETS = 2;

    public AeroCrescentEntity(EntityType<? extends AeroCrescentEntity> type, Level level) {
        super(type, level);
    }

    public AeroCrescentEntity(EntityType<? extends AeroCrescentEntity> type, LivingEntity owner, Level level) {
        super(type, owner, level, new ItemStack(Items.FEATHER));
    }

    /** Always call before adding to the level; there is no client sync for the controls. */
    public void configure(float damage, boolean pierce, int maxLifeTicks) {
        this.damage = damage;
        this.pierce = pierce;
        this.maxLifeTicks = maxLifeTicks;
    }

    @Override
    protected Item getDefaultItem() {
        return Items.FEATHER;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.0;
    }

    @Override
    public void tick() {
        // Move first, then sweep a box around the new position for targets.
        super.tick();
        // Sweeping and lifetime run only on the server. The isRemoved check stops a crescent that
        // super.tick already discarded, for example on a block hit, from striking.
        if (!(level() instanceof ServerLevel server) || isRemoved()) {
            return;
        }
        Entity owner = getOwner();
        AABB sweep = new AABB(
                getX() - WIDTH_RADIUS, getY() - HEIGHT_RADIUS, getZ() - WIDTH_RADIUS,
                getX() + WIDTH_RADIUS, getY() + HEIGHT_RADIUS, getZ() + WIDTH_RADIUS);
        for (LivingEntity victim : server.getEntitiesOfClass(LivingEntity.class, sweep,
                e -> e.isAlive() && e != owner && !hit.contains(e.getId()) && Harm.allowed(owner, e))) {
            strike(server, victim, owner);
            // Without pierce, the first target struck ends the crescent, so at most one target
            // takes damage.
            if (!pierce) {
                discard();
                return;
            }
        }
        // Lifetime is checked after the sweep, so the crescent can still strike on its last tick.
        if (tickCount > maxLifeTicks) {
            discard();
        }
    }

    private void strike(ServerLevel server, LivingEntity target, Entity owner) {
        // The id is recorded before damage, so a target is never retried even when the hit does
        // not land.
        hit.add(target.getId());
        // Only credit progress when the hit actually landed.
        boolean dealt = Dmg.hurt(target, server, damageSources().thrown(this, owner), damage);
        if (dealt && owner instanceof ServerPlayer player) {
            MasterySystem.award(player, MasteryReason.HIT, target);
            // Mastery is awarded for any landed hit, but only targets accepted by Foes.counts
            // advance the pierce feat.
            if (!Foes.counts(player, target)) {
                return;
            }
            if (++fightablesStruck == PIERCE_FEAT_TARGETS) {
                QuestSystem.feat(player, "aero_pierce");
            }
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // Body hits are resolved by the sweep in tick (dedup + owner exclusion); vanilla
        // feather behaviour is bypassed by leaving this empty.
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        // Only the server discards. The isRemoved check avoids discarding twice.
        if (level() instanceof ServerLevel && !isRemoved()) {
            discard();
        }
    }
}
