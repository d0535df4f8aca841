package com.fensaro.awakened.content.entity.projectile;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.OwnedProjectile;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A configurable thrown projectile built on {@link ThrowableItemProjectile}: impact damage, an area burst with
 * knockback, and optional fire, slowness, homing, an in-flight particle aura, contact detonation and detonation hooks.
 */
public final class KineticProjectile extends ThrowableItemProjectile implements OwnedProjectile {

    /** Synced visual style index. */
    private static final EntityDataAccessor<Byte> DATA_VISUAL_STYLE =
            SynchedEntityData.defineId(KineticProjectile.class, EntityDataSerializers.BYTE);
    /** Whether the client renders the in-flight trail particles. */
    private static final EntityDataAccessor<Boolean> DATA_TRAIL =
            SynchedEntityData.defineId(KineticProjectile.class, EntityDataSerializers.BOOLEAN);

    private float impactDamage = 6f;
    /**
     * The damage type used for every hit (the direct impact and the AoE burst); {@code null} uses the vanilla thrown
     * source.
     */
    private net.minecraft.resources.@Nullable ResourceKey<net.minecraft.world.damagesource.DamageType> damageType;
    private float aoeDamage = 2f;
    private float aoeRadius = 2.5f;
    private float knockback = 0.7f;
    private double knockbackLift = 0.3;

    /** Seconds to set on fire (direct hit + AoE burst); {@code 0} = no fire. */
    private int igniteSeconds = 0;
    /** Seconds of slowness to apply (direct hit + AoE burst); {@code 0} = no slow. */
    private int slowSeconds = 0;

    /** Gravity acceleration override; {@code < 0} keeps the default gravity. */
    private double gravityOverride = -1;
    /** When {@code true} the generic burst particles and explosion sound are skipped; the AoE and hooks still run. */
    private boolean customDetonation = false;

    /** Entity id to home in on, or {@code -1} when not homing. */
    private int homingTargetId = -1;
    /** The fraction by which the flight direction is steered toward the target each tick. */
    private double homingStrength = 0.0;
    /** The cruise speed to hold while homing; {@code 0} keeps the current speed. */
    private double homingSpeed = 0.0;

    /**
     * Detonation hook, called with the burst centre.
     */
    @Nullable
    private Consumer<Vec3> onDetonate;
    /** Detonation hook that also receives the surface normal. */
    private java.util.function.@Nullable BiConsumer<Vec3, Vec3> onDetonateSurface;
    /** Fired when a direct hit deals damage, with the struck entity. */
    private java.util.function.@Nullable Consumer<Entity> onDirectHit;
    /** The entity last struck directly, or {@code null} if none has been. */
    private @Nullable Entity directHit;
    /** Per-tick server hook with the current position; only runs while the projectile is not removed. */
    @Nullable
    private Consumer<Vec3> onTick;

    /** The surface normal recorded at a block impact ({@code null} otherwise). */
    private Vec3 hitNormal;

    /** The last non-zero flight direction, used for the fallback surface normal. */
    private Vec3 lastFlightDir = Vec3.ZERO;

    /** Set only while persisting, so {@link #getItem()} never returns an empty stack to the serializer. */
    private boolean saving;

    public KineticProjectile(EntityType<? extends KineticProjectile> type, Level level) {
        super(type, level);
    }

    public KineticProjectile(EntityType<? extends KineticProjectile> type, LivingEntity shooter, Level level, ItemStack item) {
        super(type, shooter, level, item);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults: style 0 and trail on.
        builder.define(DATA_VISUAL_STYLE, (byte) 0);
        builder.define(DATA_TRAIL, true);
    }

    /** Sets the synced visual style index. */
    public void setVisualStyle(int style) {
        // The int is narrowed to a byte, so values outside -128..127 wrap. For example, 200 is
        // stored and read back as -56.
        this.entityData.set(DATA_VISUAL_STYLE, (byte) style);
    }

    /** Toggles the in-flight trail particles. */
    public void setTrail(boolean trail) {
        this.entityData.set(DATA_TRAIL, trail);
    }

    public int visualStyle() {
        return this.entityData.get(DATA_VISUAL_STYLE);
    }

    @Override
    public Entity shooter() {
        return this.getOwner();
    }

    @Override
    public float shotDamage() {
        return this.impactDamage;
    }

    /** Tunes the payload: direct-impact damage, AoE burst damage and burst radius, and the shove strength. */
    public void configure(float impactDamage, float aoeDamage, float aoeRadius, float knockback) {
        this.impactDamage = impactDamage;
        this.aoeDamage = aoeDamage;
        this.aoeRadius = aoeRadius;
        this.knockback = knockback;
    }

    public void setKnockbackLift(double lift) {
        this.knockbackLift = lift;
    }

    /** Makes this projectile's hits use the given damage type instead of the vanilla thrown source. */
    public void setDamageType(net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> type) {
        this.damageType = type;
    }

    /** The source to hit with — the configured {@link #damageType}, else the vanilla thrown fallback. */
    private net.minecraft.world.damagesource.DamageSource hitSource(@Nullable Entity owner) {
        if (this.damageType == null) return this.damageSources().thrown(this, owner);
        // getOrThrow fails if the configured key is not in the level's damage-type registry.
        return new net.minecraft.world.damagesource.DamageSource(this.level().registryAccess()
                .lookupOrThrow(net.minecraft.core.registries.Registries.DAMAGE_TYPE).getOrThrow(this.damageType), this, owner);
    }

    /** Sets fire on struck targets for this many seconds (direct hit + AoE); {@code 0} = none (the default). */
    public void setIgnite(int seconds) {
        this.igniteSeconds = seconds;
    }

    /** Applies a slowness effect of this many seconds (direct hit + AoE); {@code 0} = none (the default). */
    public void setSlow(int seconds) {
        this.slowSeconds = seconds;
    }

    /** Radius of the particle shell drawn around the projectile in flight; {@code 0} = no aura (the default). */
    private double flameAura = 0.0;
    /** Optional particle for the aura shell; {@code null} = the default flame/lava look. */
    private net.minecraft.core.particles.@Nullable ParticleOptions auraParticle = null;

    public void setFlameAura(double radius) {
        this.flameAura = radius;
    }

    /** Sets the particle the {@link #flameAura} shell uses instead of the default flame/lava look. */
    public void setAuraParticle(net.minecraft.core.particles.ParticleOptions particle) {
        this.auraParticle = particle;
    }

    /** Detonate when a living entity (non-owner) comes within this many blocks in flight; 0 = off. */
    private double contactRadius = 0.0;

    public void setContactRadius(double radius) {
        this.contactRadius = radius;
    }

    public void setOnDetonate(Consumer<Vec3> onDetonate) {
        this.onDetonate = onDetonate;
    }

    /** Registers a detonation hook that also receives the surface normal: the struck block face, else the reversed
     * flight direction, else straight up. */
    public void setOnDetonateSurface(java.util.function.BiConsumer<Vec3, Vec3> onDetonateSurface) {
        this.onDetonateSurface = onDetonateSurface;
    }

    /** Registers a hook fired with the directly-struck entity when the hit deals damage. */
    public void setOnDirectHit(Consumer<Entity> onDirectHit) {
        this.onDirectHit = onDirectHit;
    }

    /** The entity last struck directly, or {@code null} if none has been. */
    public @Nullable Entity directHit() {
        return this.directHit;
    }

    /** Registers a hook run every in-flight tick (server side) with the current position. */
    public void setOnTick(Consumer<Vec3> onTick) {
        this.onTick = onTick;
    }

    /** Homes the projectile in on {@code target}: each tick its flight direction is steered a fraction ({@code strength})
     * toward the target, and the speed is held at {@code speed} (a positive {@code speed} overrides the current speed;
     * {@code 0} keeps it). Pass a {@code null} target to disable. */
    public void setHoming(@Nullable Entity target, double strength, double speed) {
        // Only the id is stored; the entity is looked up again each tick, and homing stops once it
        // cannot be found or is dead.
        this.homingTargetId = target != null ? target.getId() : -1;
        this.homingStrength = strength;
        this.homingSpeed = speed;
    }

    /** Marks the detonation as bespoke — the generic burst particles and explosion sound are skipped; the AoE and the
     * hooks still run. */
    public void setCustomDetonation(boolean custom) {
        this.customDetonation = custom;
    }

    @Override
    protected Item getDefaultItem() {
        // The default item is a snowball, which also counts as a cold item for the trail.
        return Items.SNOWBALL;
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        // Portal travel is always refused.
        return false;
    }

    /** Transient — never written to disk. */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /** While saving, an empty stack is replaced by the default item. */
    @Override
    public ItemStack getItem() {
        ItemStack stack = super.getItem();
        // Only substitute during persistence; normal reads still see the true (possibly empty) stack.
        return this.saving && stack.isEmpty() ? new ItemStack(this.getDefaultItem()) : stack;
    }

    @Override
    public void saveWithoutId(ValueOutput output) {
        this.saving = true;
        // The finally block clears the flag even if serialisation throws, so later getItem() calls
        // see the real stack again.
        try {
            super.saveWithoutId(output);
        } finally {
            this.saving = false;
        }
    }

    /** Overrides the gravity (blocks/tick²); {@code < 0} restores the default. */
    public void setGravity(double gravity) {
        this.gravityOverride = gravity;
    }

    @Override
    protected double getDefaultGravity() {
        // An override of exactly 0 is honoured and gives a gravity-free shot; only negative values
        // fall back to 0.01.
        return this.gravityOverride >= 0 ? this.gravityOverride : 0.01;
    }

    /** Whether the thrown item is icy — those get a snowflake trail instead of witch particles. */
    private boolean isColdItem() {
        ItemStack s = this.getItem();
        return s.is(Items.PACKED_ICE) || s.is(Items.ICE) || s.is(Items.BLUE_ICE)
                || s.is(Items.SNOWBALL) || s.is(Items.SNOW_BLOCK);
    }

    @Override
    public void tick() {
        // Remember the flight direction before super.tick(), as a fallback surface normal for the detonation hook.
        Vec3 dv = this.getDeltaMovement();
        // Only headings faster than 0.001 blocks/tick are recorded, so a stalled shot keeps its
        // last real direction for the fallback normal.
        if (dv.lengthSqr() > 1e-6) this.lastFlightDir = dv.normalize();
        super.tick();
        // Homing: turn the flight direction a fraction toward the target and hold the speed.
        if (this.homingTargetId >= 0 && !this.isRemoved() && this.level() instanceof ServerLevel server) {
            net.minecraft.world.entity.Entity t = server.getEntity(this.homingTargetId);
            if (t instanceof LivingEntity lt && lt.isAlive()) {
                Vec3 toTarget = lt.getBoundingBox().getCenter().subtract(this.position());
                double len = toTarget.length();
                if (len > 1.0e-3) {
                    Vec3 desired = toTarget.scale(1.0 / len);
                    Vec3 cur = this.getDeltaMovement();
                    double curLen = cur.length();
                    // With almost no motion there is no usable heading, so the target direction is
                    // used as the starting heading.
                    Vec3 dir = curLen > 1.0e-3 ? cur.scale(1.0 / curLen) : desired;
                    // Blends the current heading toward the target by homingStrength, then
                    // renormalises: 0 keeps the heading and 1 points straight at the target.
                    // Example: heading (1,0,0), target direction (0,0,1), strength 0.5 gives
                    // (0.5,0,0.5), normalised to about (0.707,0,0.707).
                    Vec3 steered = dir.add(desired.subtract(dir).scale(this.homingStrength)).normalize();
                    // Only the direction is steered. A positive homingSpeed sets the speed,
                    // otherwise the pre-steer speed is kept, so a near-stationary shot with
                    // homingSpeed 0 stays near-stationary.
                    this.setDeltaMovement(steered.scale(this.homingSpeed > 0.0 ? this.homingSpeed : curLen));
                } else {
                    // Within 0.001 blocks of the target centre there is no usable direction, so
                    // homing ends for good.
                    this.homingTargetId = -1; // reached the target — stop steering
                }
            } else {
                this.homingTargetId = -1; // target gone / dead — fly straight
            }
        }
        // Per-tick server hook.
        if (this.onTick != null && !this.isRemoved() && this.level() instanceof ServerLevel) {
            this.onTick.accept(this.position());
        }
        // Server side: a particle shell around the projectile when an aura is set; client side otherwise: a sparse trail.
        if (this.flameAura > 0 && this.level() instanceof ServerLevel server) {
            // The point count scales with radius and has a floor of 8, and the inner shell gets
            // half. Radius 0.5 → 22 and 11 points; radius 0.1 → 4, raised to 8, and 4 inner.
            int points = Math.max(8, (int) (this.flameAura * 45));
            if (this.auraParticle != null) {
                // A custom aura particle: two shells of it, no lava.
                Fx.sphereShell(server, this.auraParticle, this.position(), this.flameAura, points);
                Fx.sphereShell(server, this.auraParticle, this.position(), this.flameAura * 0.6, points / 2);
            } else {
                Fx.sphereShell(server, ParticleTypes.FLAME, this.position(), this.flameAura, points);
                Fx.sphereShell(server, ParticleTypes.SMALL_FLAME, this.position(), this.flameAura * 0.6, points / 2);
                Fx.burst(server, ParticleTypes.LAVA, this.position(), 1, this.flameAura * 0.4, 0.0);
            }
        } else if (this.level().isClientSide() && !this.getItem().isEmpty() && this.entityData.get(DATA_TRAIL)) {
            // Witch particles by default; a cold item trails snowflakes instead.
            this.level().addParticle(this.isColdItem() ? ParticleTypes.SNOWFLAKE : ParticleTypes.WITCH, this.getX(), this.getY(), this.getZ(), 0, 0, 0);
        }
        // Contact detonation: strike the first living entity that enters the trigger radius in flight, excluding the
        // owner unless the shot was deflected.
        if (this.contactRadius > 0 && !this.isRemoved() && this.level() instanceof ServerLevel server) {
            net.minecraft.world.entity.Entity owner = this.getOwner();
            // Deflection only widens the contact trigger to include the owner; the AoE filter
            // below still skips the owner.
            boolean turned = com.fensaro.awakened.core.DeflectedShots.turned(this);   // a deflected shot may also strike its owner
            List<LivingEntity> nearby = server.getEntitiesOfClass(LivingEntity.class,
                    this.getBoundingBox().inflate(this.contactRadius),
                    e -> e.isAlive() && (turned || e != owner) && !spares(e) && com.fensaro.awakened.core.Harm.allowed(this, e));
            if (!nearby.isEmpty()) {
                // Strikes the first entity in list order, which is not sorted by distance.
                // impactOn ends in detonate(), which discards the shot, so only one contact fires.
                impactOn(server, nearby.get(0));
            }
        }
    }

    /** A direct entity impact: spared targets only get the burst; otherwise apply fire, damage, slowness, mastery and
     * the {@link #onDirectHit} hook, then detonate. */
    private void impactOn(ServerLevel server, net.minecraft.world.entity.Entity target) {
        // Recorded before the spare check, so directHit() also reports spared targets and targets
        // that took no damage.
        this.directHit = target;
        // A spared target is still passed to detonate(), which keeps it out of the AoE as well.
        if (spares(target)) { detonate(server, target); return; }   // spared target → burst only
        net.minecraft.world.entity.Entity owner = this.getOwner();
        // Fire is applied before the damage call, and is skipped when Harm does not allow harming
        // the target.
        if (this.igniteSeconds > 0 && com.fensaro.awakened.core.Harm.allowed(this, target)) target.igniteForSeconds(this.igniteSeconds);
        boolean dealt = com.fensaro.awakened.core.Dmg.hurt(target, server, hitSource(owner), this.impactDamage);
        // A shot deflected this tick stops here: no slow, no mastery, no hook, no detonation.
        if (com.fensaro.awakened.core.DeflectedShots.turnedThisTick(this)) return;
        if (this.slowSeconds > 0 && target instanceof LivingEntity living) {
            com.fensaro.awakened.core.Harm.effect(this, living, MobEffects.SLOWNESS, this.slowSeconds * 20, 1);
        }
        // A damaging hit by a player awards hit mastery.
        if (dealt && owner instanceof net.minecraft.server.level.ServerPlayer sp) {
            com.fensaro.awakened.core.progression.MasterySystem.award(sp,
                    com.fensaro.awakened.core.progression.MasteryReason.HIT, target);
        }
        // The hook runs only when the hit dealt damage, after slowness and mastery.
        if (dealt && this.onDirectHit != null) this.onDirectHit.accept(target);
        detonate(server, target);
    }

    /** Whether the shot must spare this target: a powered NPC owner that may not harm it, or a mob owner whose allied
     * summon it is. */
    private boolean spares(net.minecraft.world.entity.Entity target) {
        // A powered NPC owner is never spared by this branch for itself. That case falls through
        // to the mob check below.
        if (this.getOwner() instanceof com.fensaro.awakened.core.npc.PoweredNpc npc && target != npc) return !npc.caster().canHarm(target);
        if (this.getOwner() instanceof Mob shooter && target instanceof LivingEntity living) return com.fensaro.awakened.content.summoning.MinionSupport.alliedSummonForbidden(shooter, living);
        return false;
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        if (!(this.level() instanceof ServerLevel server)) return;
        impactOn(server, result.getEntity());
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        if (!(this.level() instanceof ServerLevel server)) return;
        // Records the unit axis vector of the struck face. It is read by the surface hook and
        // takes priority over the flight-direction fallback.
        var f = result.getDirection(); this.hitNormal = new Vec3(f.getStepX(), f.getStepY(), f.getStepZ());
        // A block hit has no direct target, so every living non-owner, non-spared entity in range
        // takes the burst.
        detonate(server, null);
    }

    /** Forces an immediate detonation; does nothing for an already-removed shot. */
    public void detonateNow() {
        // The isRemoved() check stops a shot that has already detonated (and been discarded) from
        // bursting again.
        if (this.isRemoved() || !(this.level() instanceof ServerLevel server)) return;
        detonate(server, null);
    }

    /** The shared detonation payload: burst effects, AoE damage with fire, slowness and knockback, then the hooks.
     * {@code directTarget} is the entity already hit head-on (excluded from the AoE so it isn't double-damaged), or
     * {@code null} for a block / forced burst. */
    private void detonate(ServerLevel server, @Nullable Entity directTarget) {
        Vec3 c = this.position();
        if (!this.customDetonation) {
            Fx.burst(server, ParticleTypes.EXPLOSION, c, 1, 0, 0);
            // A burning projectile bursts in flame, otherwise in witch particles.
            Fx.burst(server, this.igniteSeconds > 0 ? ParticleTypes.FLAME : ParticleTypes.WITCH, c, 16, 0.5, 0.2);
            Fx.sound(server, c, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.6f, 1.5f);
        }
        net.minecraft.world.entity.Entity owner = this.getOwner();
        // The query is a box of half-side aoeRadius around the centre, not a sphere, so corner
        // entities up to about 1.73 × aoeRadius away are still caught.
        List<LivingEntity> targets = server.getEntitiesOfClass(LivingEntity.class, new AABB(c, c).inflate(this.aoeRadius),
                e -> e.isAlive() && e != owner && e != directTarget && !spares(e));
        for (LivingEntity t : targets) {
            if (this.igniteSeconds > 0 && com.fensaro.awakened.core.Harm.allowed(this, t)) t.igniteForSeconds(this.igniteSeconds);
            com.fensaro.awakened.core.Dmg.hurt(t, server, hitSource(owner), this.aoeDamage);
            // slowSeconds is converted to ticks at 20 per second (3 s → 60 ticks) with amplifier
            // 1.
            if (this.slowSeconds > 0) com.fensaro.awakened.core.Harm.effect(this, t, MobEffects.SLOWNESS, this.slowSeconds * 20, 1);
            Vec3 push = t.position().subtract(c);
            // A target standing on the centre (within 0.01 blocks) would normalise to a zero
            // vector, so it is pushed along +Z instead.
            if (push.lengthSqr() < 1.0E-4) push = new Vec3(0, 0, 1);
            push = push.normalize();
            // The horizontal shove is knockback on the unit direction, with a fixed lift that does
            // not scale with distance. Example: a target 3 blocks east with knockback 0.7 and lift
            // 0.3 gets (0.7, 0.3, 0).
            com.fensaro.awakened.core.Harm.push(this, t, push.x * this.knockback, this.knockbackLift, push.z * this.knockback);
        }
        // Both hooks may run; the plain one fires first, with the same centre as the surface hook.
        if (this.onDetonate != null) this.onDetonate.accept(c);
        if (this.onDetonateSurface != null) {
            // The struck block face, else the flight direction reversed, else straight up.
            Vec3 n = this.hitNormal != null ? this.hitNormal
                    : (this.lastFlightDir.lengthSqr() > 1.0E-6 ? this.lastFlightDir.scale(-1) : new Vec3(0, 1, 0));
            this.onDetonateSurface.accept(c, n);
        }
        // Discarded only after all hooks have run, so the hooks see a live entity at its final
        // position.
        this.discard();
    }
}
