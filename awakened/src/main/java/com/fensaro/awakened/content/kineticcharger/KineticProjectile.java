package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.content.summoning.MinionSupport;
import com.fensaro.awakened.core.DeflectedShots;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.OwnedProjectile;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A charged projectile: launches like a snowball and detonates on impact or contact with a particle explosion and an
 * area blast. Damage and knockback are configured per shot by the ability that fired it; optional effects can ignite,
 * slow, draw a particle aura around the shot, home in on a target and hook into ticking and detonation.
 */
public final class KineticProjectile extends ThrowableItemProjectile implements OwnedProjectile {
    /** Visual style chosen by the firing ability. Synced for the client renderer. */
    private static final EntityDataAccessor<Byte> DATA_VISUAL_STYLE =
            SynchedEntityData.defineId(KineticProjectile.class, EntityDataSerializers.BYTE);

    /**
     * These defaults apply until configure overrides them.
     */
    private float impactDamage = 6;
    private float aoeDamage = 2;
    private float aoeRadius = 2.5f;
    private float knockback = 0.7f;
    /** Vertical bias on the knockback. Low so shots punch-and-stagger rather than fly anything into orbit. */
    private double knockbackLift = 0.3;
    /**
     * A value of 0 disables each of these. Both apply to the direct target and to every AoE
     * victim.
     */
    private int igniteSeconds = 0;
    private int slowSeconds = 0;
    /** 0 disables; otherwise the radius of the particle aura drawn around the shot while it flies. */
    private double flameAura = 0;
    /** Null = default FLAME/LAVA aura; otherwise this particle forms both aura shells. */
    private ParticleOptions auraParticle = null;
    /** 0 = impact only on collision; otherwise a contact radius around the shot. */
    private double contactRadius = 0;
    /** Negative = the default gravity of 0.01; otherwise a fixed value. */
    private double gravityOverride = -1;
    /** True when an ability supplies its own detonation effects — the base skips its particle burst and sound. */
    private boolean customDetonation = false;
    /** Live home-in target (-1 = none). A synced-free server-side lock: {@link #tick} steers velocity toward it. */
    private int homingTargetId = -1;
    /** How hard a tick turns toward the target, 0..1. The arc emerges because each tick corrects a fresh curve. */
    private double homingStrength = 0;
    /** Target flight speed in blocks/tick while homing; 0 = preserve current speed. */
    private double homingSpeed = 0;
    private Consumer<Vec3> onDetonate;
    /** Surface-aware detonation hook: position + outward normal. */
    private BiConsumer<Vec3, Vec3> onDetonateSurface;
    private Consumer<Entity> onDirectHit;
    /** Server-side per-tick hook, given the shot's current position. */
    private Consumer<Vec3> onTick;
    /** The entity this shot landed on directly (null for a miss). */
    private Entity directHit;
    /** Outward surface normal of the block this shot struck; null until a block impact is recorded. */
    private Vec3 hitNormal;
    /** Last nonzero flight direction — reversed, it is the fallback normal when no block face was hit. */
    private Vec3 lastFlightDir = Vec3.ZERO;

    public KineticProjectile(EntityType<? extends KineticProjectile> type, Level level) {
        super(type, level);
    }

    public KineticProjectile(EntityType<? extends KineticProjectile> type, LivingEntity owner, Level level,
                             ItemStack item) {
        super(type, owner, level, item);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_VISUAL_STYLE, (byte) 0);
    }

    /** Synced so the client renderer can pick the shot's look. */
    public void setVisualStyle(int style) {
        // Only the low 8 bits are synced. Example: 200 reads back as -56, and 256 reads back as 0.
        entityData.set(DATA_VISUAL_STYLE, (byte) style);
    }

    public int visualStyle() {
        return entityData.get(DATA_VISUAL_STYLE);
    }

    @Override
    public Entity shooter() {
        return getOwner();
    }

    @Override
    public float shotDamage() {
        // Reports only the direct-impact damage, not the AoE.
        return impactDamage;
    }

    public void configure(float impactDamage, float aoeDamage, float aoeRadius, float knockback) {
        this.impactDamage = impactDamage;
        this.aoeDamage = aoeDamage;
        this.aoeRadius = aoeRadius;
        this.knockback = knockback;
    }

    public void setKnockbackLift(double lift) {
        this.knockbackLift = lift;
    }

    public void setIgnite(int seconds) {
        this.igniteSeconds = seconds;
    }

    public void setSlow(int seconds) {
        this.slowSeconds = seconds;
    }

    public void setFlameAura(double radius) {
        this.flameAura = radius;
    }

    public void setAuraParticle(ParticleOptions particle) {
        this.auraParticle = particle;
    }

    /** Detonate (and damage) anything this close to the shot, not just on exact collision. */
    public void setContactRadius(double radius) {
        this.contactRadius = radius;
    }

    /**
     * Extra detonation step, given the detonation position. Runs after the AoE damage; the default explosion
     * particles are only skipped via {@link #setCustomDetonation}.
     */
    public void setOnDetonate(Consumer<Vec3> onDetonate) {
        this.onDetonate = onDetonate;
    }

    /**
     * Extra detonation step that needs the outward surface normal.
     * The base resolves the normal first — hit block side, falling back to the reversed flight direction, then
     * straight up — and passes it alongside the position; runs after {@link #setOnDetonate}/the default burst.
     */
    public void setOnDetonateSurface(BiConsumer<Vec3, Vec3> onDetonateSurface) {
        this.onDetonateSurface = onDetonateSurface;
    }

    /** Extra effect on a damaging direct hit only — runs after impact damage, before the AoE detonation. */
    public void setOnDirectHit(Consumer<Entity> onDirectHit) {
        this.onDirectHit = onDirectHit;
    }

    /** The entity this shot struck directly, or null for a terrain hit. */
    public Entity directHit() {
        return directHit;
    }

    /** Per-tick server-side hook at the shot's current position. */
    public void setOnTick(Consumer<Vec3> onTick) {
        this.onTick = onTick;
    }

    /** Lock the shot onto a target so it curves toward them. Each tick the velocity is rotated toward the direction
     *  to the target by {@code strength} (0..1, a fraction of the turn per tick — small values give the arcing sweep),
     *  at {@code speed} blocks/tick if positive, else it keeps its current speed. Pass null (or the shot loses the
     *  target) to fly straight. The sway is emergent: each tick corrects the previous curve, never a fixed waypoint. */
    public void setHoming(Entity target, double strength, double speed) {
        // Only the id is kept. It is looked up each tick, so a target that leaves the level ends
        // homing.
        this.homingTargetId = target != null ? target.getId() : -1;
        this.homingStrength = strength;
        this.homingSpeed = speed;
    }

    /** Skip the default explosion particles and sound when the caller supplies its own detonation effects. */
    public void setCustomDetonation(boolean custom) {
        this.customDetonation = custom;
    }

    @Override
    protected Item getDefaultItem() {
        return Items.SNOWBALL;
    }

    /** Override gravity (e.g. an arcing shell). A negative value restores the default. */
    public void setGravity(double gravity) {
        this.gravityOverride = gravity;
    }

    @Override
    protected double getDefaultGravity() {
        // Without an override shots drop only slightly.
        return gravityOverride >= 0 ? gravityOverride : 0.01;
    }

    /** Ice and snow items trail snowflakes instead of witch particles. */
    private boolean isColdItem() {
        ItemStack s = getItem();
        return s.is(Items.PACKED_ICE) || s.is(Items.ICE) || s.is(Items.BLUE_ICE)
                || s.is(Items.SNOWBALL) || s.is(Items.SNOW_BLOCK);
    }

    @Override
    public void tick() {
        Vec3 flight = getDeltaMovement();
        // This is captured before super.tick, which may collide and detonate. The fallback normal
        // then reflects this tick's heading. Near-zero velocity is skipped to avoid normalizing a
        // zero vector.
        if (flight.lengthSqr() > 1.0e-6) lastFlightDir = flight.normalize();
        super.tick();
        // Steering runs after the move, so it shapes next tick's flight. It is skipped if the shot
        // already detonated this tick.
        if (homingTargetId >= 0 && !isRemoved() && level() instanceof ServerLevel server) {
            Entity target = server.getEntity(homingTargetId);
            if (target instanceof LivingEntity living && living.isAlive()) {
                Vec3 toTarget = living.getBoundingBox().getCenter().subtract(position());
                double len = toTarget.length();
                if (len > 1.0e-3) {
                    // Steer by blending the current heading toward the target, then
                    // preserve speed (or apply homingSpeed). The blend factor is the per-tick turn fraction, so
                    // small strengths produce the gentle arc sway and large ones a snappy track.
                    Vec3 desired = toTarget.scale(1 / len);
                    Vec3 cur = getDeltaMovement();
                    double curLen = cur.length();
                    Vec3 dir = curLen > 1.0e-3 ? cur.scale(1 / curLen) : desired;
                    // A strength of 0 keeps the heading, and 1 snaps straight at the target. At
                    // 0.5 with a perpendicular heading, the shot turns 45 degrees.
                    Vec3 steered = dir.add(desired.subtract(dir).scale(homingStrength)).normalize();
                    setDeltaMovement(steered.scale(homingSpeed > 0 ? homingSpeed : curLen));
                } else {
                    homingTargetId = -1; // on top of the target — just fly through.
                }
            } else {
                homingTargetId = -1; // target gone (dead/left) — stop homing, fly straight.
            }
        }
        if (onTick != null && !isRemoved() && level() instanceof ServerLevel) onTick.accept(position());
        if (flameAura > 0 && level() instanceof ServerLevel server) {
            // Two nested shells, dense enough (~45 points per block of radius) to read as a ball of fire.
            int points = Math.max(8, (int) (flameAura * 45));
            if (auraParticle != null) {
                Fx.sphereShell(server, auraParticle, position(), flameAura, points);
                Fx.sphereShell(server, auraParticle, position(), flameAura * 0.6, points / 2);
            } else {
                Fx.sphereShell(server, ParticleTypes.FLAME, position(), flameAura, points);
                Fx.sphereShell(server, ParticleTypes.SMALL_FLAME, position(), flameAura * 0.6, points / 2);
                Fx.burst(server, ParticleTypes.LAVA, position(), 1, flameAura * 0.4, 0);
            }
        } else if (level().isClientSide() && !getItem().isEmpty()) {
            // Client-side trail: snowflakes for cold ammo, witch sparkles otherwise.
            level().addParticle(isColdItem() ? ParticleTypes.SNOWFLAKE : ParticleTypes.WITCH,
                    getX(), getY(), getZ(), 0, 0, 0);
        }
        // Skipped if a collision already detonated the shot during this tick.
        if (contactRadius > 0 && !isRemoved() && level() instanceof ServerLevel server) {
            Entity owner = getOwner();
            boolean turned = DeflectedShots.turned(this);
            List<LivingEntity> near = server.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(contactRadius),
                    // A turned shot may strike its own shooter; otherwise the shooter is never a contact target.
                    e -> e.isAlive() && (turned || e != owner) && !spares(e) && Harm.allowed(this, e));
            if (!near.isEmpty()) {
                // Run the full impact — direct damage, on-hit effects, then the detonation — on the first one reached.
                impactOn(server, near.get(0));
            }
        }
    }

    /** Full impact on a struck entity: direct damage (+ on-hit effects), then the detonation effect. */
    private void impactOn(ServerLevel server, Entity target) {
        // This is set before the spared check, so directHit() reports the target even when it
        // takes no damage.
        directHit = target;
        // The spared (a minion's own side) take no damage; the shot just detonates.
        if (spares(target)) {
            detonate(server, target);
            return;
        }
        Entity owner = getOwner();
        // dealt gates mastery and onDirectHit. Ignite and slow below apply whether or not damage
        // landed.
        boolean dealt = Dmg.hurt(target, server, damageSources().thrown(this, owner), impactDamage);
        // If the hit turned the shot this tick, stop here: no on-hit effects and no detonation.
        if (DeflectedShots.turnedThisTick(this)) return;
        if (igniteSeconds > 0 && Harm.allowed(this, target)) target.igniteForSeconds(igniteSeconds);
        if (slowSeconds > 0 && target instanceof LivingEntity living) {
            // Duration is in ticks (20 per second), at amplifier 1.
            Harm.effect(this, living, MobEffects.SLOWNESS, slowSeconds * 20, 1);
        }
        if (dealt && owner instanceof ServerPlayer player) {
            MasterySystem.award(player, MasteryReason.HIT, target);
        }
        if (dealt && onDirectHit != null) onDirectHit.accept(target);
        // Passing the target excludes it from the AoE, so it is not damaged twice.
        detonate(server, target);
    }

    /** Never burst our own side: an allied minion of the shooter (see {@code MinionSupport.alliedSummonForbidden}).
     *  Guards the contact scan, direct hits and the blast, for any shot fired by a mob. */
    private boolean spares(Entity victim) {
        return getOwner() instanceof Mob shooter
                && victim instanceof LivingEntity living
                && MinionSupport.alliedSummonForbidden(shooter, living);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        if (level() instanceof ServerLevel server) impactOn(server, result.getEntity());
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        if (level() instanceof ServerLevel server) {
            Direction face = result.getDirection();
            // This is a unit axis vector. Example: the top face gives (0, 1, 0).
            hitNormal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
            detonate(server, null);
        }
    }

    /** Detonate the shot right now, from its current position and flight — the same burst as impact. For abilities
     *  that want the shot blasting at will, rather than only on hitting something. */
    public void detonateNow() {
        // The removed check keeps a discarded shot from bursting twice.
        if (!isRemoved() && level() instanceof ServerLevel server) detonate(server, null);
    }

    private void detonate(ServerLevel server, @Nullable Entity directTarget) {
        Vec3 center = position();
        if (!customDetonation) {
            Fx.burst(server, ParticleTypes.EXPLOSION, center, 1, 0, 0);
            Fx.burst(server, igniteSeconds > 0 ? ParticleTypes.FLAME : ParticleTypes.WITCH, center, 16, 0.5, 0.2);
            Fx.sound(server, center, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.6f, 1.5f);
        }

        Entity owner = getOwner();
        List<LivingEntity> nearby = server.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(aoeRadius),
                e -> e.isAlive() && e != owner && e != directTarget && !spares(e));
        for (LivingEntity victim : nearby) {
            Dmg.hurt(victim, server, damageSources().thrown(this, owner), aoeDamage);
            if (igniteSeconds > 0 && Harm.allowed(this, victim)) victim.igniteForSeconds(igniteSeconds);
            if (slowSeconds > 0) Harm.effect(this, victim, MobEffects.SLOWNESS, slowSeconds * 20, 1);
            Vec3 push = victim.position().subtract(center);
            // A victim exactly at the center gets a +Z push instead of normalizing a zero vector.
            if (push.lengthSqr() < 1.0e-4) push = new Vec3(0, 0, 1);
            push = push.normalize();
            // Only the horizontal part scales with knockback. The lift is applied as-is.
            Harm.push(this, victim, push.x * knockback, knockbackLift, push.z * knockback);
        }
        if (onDetonate != null) onDetonate.accept(center);
        if (onDetonateSurface != null) {
            Vec3 normal = hitNormal != null ? hitNormal
                    : lastFlightDir.lengthSqr() > 1.0e-6 ? lastFlightDir.scale(-1) : new Vec3(0, 1, 0);
            onDetonateSurface.accept(center, normal);
        }
        // Discarded last, so the hooks run first. The removed checks in tick then stop further
        // impacts.
        discard();
    }
}
