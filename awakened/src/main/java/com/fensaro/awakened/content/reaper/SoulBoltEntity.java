package com.fensaro.awakened.content.reaper;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.OwnedProjectile;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;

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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Reaper's soul wisp: flies without gravity, optionally homes onto a locked target,
 * strikes the first living entity it touches for its configured damage, and fizzles on walls
 * or when its life runs out. Soul Bolt fires one; Soul Barrage looses a volley.
 *
 * <p>Visuals come from {@link ReaperFx}.
 */
public final class SoulBoltEntity extends ThrowableItemProjectile implements OwnedProjectile {

    /** The owner, or null. */
    @Override public Entity shooter() { return getOwner(); }
    /**
     * Reports the damage set by configure, or the 4 default.
     */
    @Override public float shotDamage() { return damage; }

    /**
     * Defaults apply until configure, setSpeed, setMaxLife and setHoming are called.
     */
    private float damage = 4f;
    private double visualRadius = 0.35;
    private double contactRadius = 0.45;
    private int maxLifeTicks = 50;

    private int targetId = -1;
    private double homeTurnRate = 0.18;
    private double speed = 1.6;

    public SoulBoltEntity(EntityType<? extends SoulBoltEntity> type, Level level) {
        super(type, level);
    }

    public SoulBoltEntity(EntityType<? extends SoulBoltEntity> type, LivingEntity owner, Level level) {
        // The item stack is only what the throwable carries; damage and visuals come from this
        // class.
        super(type, owner, level, new ItemStack(Items.COAL));
    }

    /** Damage and the wisp's visual radius; the contact radius is the visual radius, at least 0.4. */
    public void configure(float damage, double visualRadius) {
        this.damage = damage;
        this.visualRadius = visualRadius;
        // e.g. a visual radius of 0.35 still touches at 0.4, so thin wisps don't slip past
        // targets.
        this.contactRadius = Math.max(0.4, visualRadius);
    }

    /** Lock the wisp onto a target: it blends its flight towards it by turnRate each tick. */
    public void setHoming(Entity target, double turnRate) {
        // A null target stores -1, which means no homing.
        this.targetId = target != null ? target.getId() : -1;
        this.homeTurnRate = turnRate;
    }

    /** Flight speed held while homing. */
    public void setSpeed(double speed) { this.speed = speed; }

    /** Wisps fade after this many ticks if they hit nothing (a volley's stragglers must die out). */
    public void setMaxLife(int ticks) { this.maxLifeTicks = ticks; }

    @Override protected Item getDefaultItem() { return Items.COAL; }
    /** A wisp is self-propelled and should not sag like a thrown item; steering owns velocity. */
    @Override protected double getDefaultGravity() { return 0; }

    @Override
    public void tick() {
        super.tick();
        // Steering, hits and expiry run only on the server. super.tick has already moved the wisp.
        if (!(level() instanceof ServerLevel server)) return;
        // Home onto the locked target by nudging the flight vector gradually.
        if (targetId >= 0) {
            Entity target = server.getEntity(targetId);
            if (target instanceof LivingEntity living && living.isAlive()) {
                Vec3 toTarget = living.getBoundingBox().getCenter().subtract(position());
                double len = toTarget.length();
                if (len > 1.0e-3) {
                    Vec3 desired = toTarget.scale(1.0 / len);
                    Vec3 cur = getDeltaMovement();
                    double curLen = cur.length();
                    // A wisp with no velocity turns straight to the target.
                    Vec3 dir = curLen > 1.0e-3 ? cur.scale(1.0 / curLen) : desired;
                    // Moves the direction homeTurnRate of the way toward the target each tick,
                    // e.g. 0.16 ≈ 16 %, then restores full speed.
                    Vec3 steered = dir.add(desired.subtract(dir).scale(homeTurnRate)).normalize();
                    setDeltaMovement(steered.scale(speed));
                } else {
                    targetId = -1;   // already upon it — let normal contact hit it below
                }
            } else {
                targetId = -1;       // target died/despawned — keep flying straight
            }
        }
        ReaperFx.boltTrail(server, position(), visualRadius);
        // Strike the first valid entity within the contact radius.
        Entity owner = getOwner();
        LivingEntity target = null;
        // Only the first match is struck, so a wisp hits one entity at most.
        for (LivingEntity entity : server.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(contactRadius),
                e -> e.isAlive() && e != owner && Harm.allowed(this, e))) {
            target = entity;
            break;
        }
        if (target != null) {
            strike(server, target, owner);
            detonate(server);
            // Return so a wisp that struck something does not also fizzle this tick.
            return;
        }
        // Checked after contact, so a wisp touching something on its last tick still strikes. It
        // lives maxLifeTicks + 1 ticks.
        if (tickCount > maxLifeTicks) fizzle(server);
    }

    private void strike(ServerLevel server, LivingEntity target, Entity owner) {
        boolean dealt = Dmg.hurt(target, server, damageSources().thrown(this, owner), damage);
        // Mastery is only awarded when damage was actually dealt and the owner is a player.
        if (dealt && owner instanceof ServerPlayer player) {
            MasterySystem.award(player, MasteryReason.HIT, target);
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        // A wall impact just fizzles in place.
        if (level() instanceof ServerLevel server) fizzle(server);
    }

    /** Contact: the impact burst, then removal. */
    private void detonate(ServerLevel server) {
        // detonate and fizzle can both be reached in one tick, e.g. after a wall hit during
        // super.tick. The guard keeps it to one effect and one discard.
        if (isRemoved()) return;
        ReaperFx.boltImpact(server, position(), visualRadius);
        discard();
    }

    /** Burns out without impact: a soft puff. */
    private void fizzle(ServerLevel server) {
        if (isRemoved()) return;
        ReaperFx.wisps(server, position(), 4, visualRadius);
        discard();
    }
}
