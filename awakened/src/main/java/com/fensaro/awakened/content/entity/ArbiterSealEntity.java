package com.fensaro.awakened.content.entity;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * One of the Arbiter's six seals, orbiting the boss. Their orbit direction
 * depends on the boss's escalation phase and their height bobs gently. Hit one
 * {@link #MAX_HITS} times and it shatters.
 *
 * <p>A seal without a living owner discards itself on the server.</p>
 */
@SuppressWarnings({"deprecation", "null"})
public final class ArbiterSealEntity extends Mob implements Enemy, Foes.Inert {

    // Orbit geometry as per-slot tables rather than a formula.
    private static final double[] SLOT_RADIUS = {13.5, 8.5, 6.5, 14.5, 10, 11.5};
    // These must equal the table extremes exactly. The static check below throws otherwise.
    public static final double MIN_ORBIT_RADIUS = 6.5;  // = min(SLOT_RADIUS)
    public static final double MAX_ORBIT_RADIUS = 14.5; // = max(SLOT_RADIUS)
    /** Per-slot hover height above the boss. */
    private static final double[] SLOT_HEIGHT = {1.5, 4.7, 2.3, 6.5, 1.9, 8.0};
    private static final double MIN_HEIGHT = 1.5;
    private static final double MAX_HEIGHT = 8.0;

    // The tables are written by hand: verify their bounds and size at class-init.
    static {
        // A mismatch throws during class initialization, so the seal class fails to load rather
        // than orbiting off its stated bounds.
        checkTable("SLOT_RADIUS", SLOT_RADIUS, MIN_ORBIT_RADIUS, MAX_ORBIT_RADIUS);
        checkTable("SLOT_HEIGHT", SLOT_HEIGHT, MIN_HEIGHT, MAX_HEIGHT);
    }

    private static void checkTable(String name, double[] table, double min, double max) {
        double lo = Double.MAX_VALUE;
        double hi = -Double.MAX_VALUE;
        for (double v : table) {
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
        }
        // Exact double comparison works because the bounds repeat the same literals as the tables.
        if (lo != min || hi != max) {
            throw new IllegalStateException(name + " spans " + lo + ".." + hi
                    + " but its bounds say " + min + ".." + max);
        }
        // orbitAngle spaces slots 60 degrees apart, so six entries fill exactly one circle.
        if (table.length != 6) {
            throw new IllegalStateException(name + " has " + table.length + " entries for 6 seals");
        }
    }
    /** How many hits a seal takes to shatter. */
    public static final int MAX_HITS = 3;
    /** Ticks for one full orbit. */
    public static final int ORBIT_PERIOD = 800;

    // This is radians per tick. At 800 ticks per lap one orbit takes 40 s at 20 ticks per second.
    private static final double ORBIT_SPEED = 2.0 * Math.PI / ORBIT_PERIOD;
    private static final double BOB = 0.22;
    /** Minimum ticks between two counted hits. */
    private static final int HIT_COOLDOWN_TICKS = 8;
    // Owner, slot and direction are synced so the client can compute the same orbit position it is
    // drawn at.
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.defineId(ArbiterSealEntity.class, EntityDataSerializers.INT);
    // Orbit slot, hits and direction are small values, so they sync as bytes;
    // the owner id stays an int.
    private static final EntityDataAccessor<Byte> DATA_ORBIT_INDEX =
            SynchedEntityData.defineId(ArbiterSealEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_HITS_TAKEN =
            SynchedEntityData.defineId(ArbiterSealEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_ORBIT_DIR =
            SynchedEntityData.defineId(ArbiterSealEntity.class, EntityDataSerializers.BYTE);
    /** Violet dust for the seal's particles. */
    private static final DustParticleOptions SEAL_VIOLET = Fx.dust(0xB026FF, 1.2f);
    // This is game time when the next hit may count. It starts at 0, so the first hit always
    // counts.
    private long hitOpenAt;

    public ArbiterSealEntity(EntityType<? extends Mob> type, Level level) {
        super((EntityType) type, level);
        // Position is written directly from orbitPos every tick, so physics, gravity and AI are
        // switched off.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setNoAi(true);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Health is never lowered by this class's hurtServer. Seals break by hit count, and the
        // large pool just keeps them alive.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1024.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 0.0);
    }

    /** Ties the seal to its boss and orbit slot and places it on its station. */
    public void bind(ArbiterEntity owner, int orbitIndex) {
        this.entityData.set(DATA_OWNER_ID, owner.getId());
        // Any index fits the tables, because orbitRadius and orbitHeight wrap it with floorMod.
        this.entityData.set(DATA_ORBIT_INDEX, (byte) orbitIndex);
        // The direction is captured once at bind. tick reads the stored value and does not recheck
        // the phase.
        this.entityData.set(DATA_ORBIT_DIR, (byte) orbitDirection(owner.escalationPhase()));
        this.setPos(orbitPos(owner));
    }

    /** The orbit direction flips with each escalation phase. */
    public static int orbitDirection(int escalationPhase) {
        // & 1 also handles negative phases, for example -1 & 1 = 1, which gives +1.
        return (escalationPhase & 1) == 0 ? -1 : +1;
    }

    /** The orbit angle of a slot at the given game time and direction. */
    public static double orbitAngle(int index, long clock, int direction) {
        // Slot i starts at i * 60 degrees, and all slots advance together, so their spacing never
        // changes.
        return index * (Math.PI / 3.0) + clock * ORBIT_SPEED * direction;
    }

    public ArbiterEntity owner() {
        // The owner is looked up by synced entity id on every call. It is null if that entity is
        // missing or is not an Arbiter.
        return level().getEntity(this.entityData.get(DATA_OWNER_ID)) instanceof ArbiterEntity a ? a : null;
    }

    public int orbitIndex() {
        return this.entityData.get(DATA_ORBIT_INDEX);
    }

    public int hitsTaken() {
        return this.entityData.get(DATA_HITS_TAKEN);
    }

    @Override
    public void tick() {
        super.tick();
        ArbiterEntity owner = owner();
        // On the client an orphan only skips its update. Removal and the owner notice happen on
        // the server.
        if (owner == null || !owner.isAlive()) {
            if (!level().isClientSide()) discardOrphan();
            return;
        }

        setPos(orbitPos(owner));
        if (level() instanceof ServerLevel level) tickWear(level);
    }

    /** A damaged seal periodically shows its wear; each slot is offset so the
     *  seals don't pulse in unison. */
    private void tickWear(ServerLevel level) {
        int hits = hitsTaken();
        if (hits <= 0) return;
        // With MAX_HITS = 3, this is the seal that has taken 2 hits. It pulses twice as often and
        // larger.
        boolean last = hits >= MAX_HITS - 1;
        int period = last ? 10 : 20;
        // Offsetting each slot by 3 ticks staggers the pulses. With period 20, slot 2 fires when
        // time + 6 is a multiple of 20.
        if ((level.getGameTime() + orbitIndex() * 3L) % period != 0) return;
        Vec3 core = position().add(0, getBbHeight() * 0.5, 0);
        Vfx.ring(level, core, last ? 1.15 : 0.85,
                last ? 0xE89BFF : 0xB026FF, last ? 8 : 6);
        Fx.burst(level, SEAL_VIOLET, core, last ? 6 : 3, 0.22, 0.01);
    }

    /** Station = the slot's orbit angle and radius around the boss, with a
     *  slight height bob. */
    private Vec3 orbitPos(ArbiterEntity owner) {
        int index = orbitIndex();
        long clock = level().getGameTime();
        double base = orbitAngle(index, clock, this.entityData.get(DATA_ORBIT_DIR));
        double orbitRadius = orbitRadius(index);
        // The bob moves height by ±0.22 around the slot height, and each slot's phase differs by
        // 1.1 radians.
        double height = orbitHeight(index) + Mth.sin(clock * 0.06f + index * 1.1f) * BOB;
        return new Vec3(owner.getX() + Math.cos(base) * orbitRadius,
                owner.getY() + height,
                owner.getZ() + Math.sin(base) * orbitRadius);
    }

    public static double orbitRadius(int index) {
        return SLOT_RADIUS[Math.floorMod(index, SLOT_RADIUS.length)];
    }

    private static double orbitHeight(int index) {
        return SLOT_HEIGHT[Math.floorMod(index, SLOT_HEIGHT.length)];
    }

    private boolean takeHit(ServerLevel level, DamageSource source) {
        // Damage that bypasses invulnerability removes the seal outright.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // This path goes through discardOrphan, so the owner still hears that the seal is
            // gone.
            discardOrphan();
            return true;
        }
        // Hits with no living attacker are reported as not taken and neither count nor make sound.
        if (!(source.getEntity() instanceof LivingEntity attacker)) return false;
        Vec3 core = position().add(0, getBbHeight() * 0.5, 0);
        // A hit during cooldown, or on a removed seal, still reports as taken but adds no count.
        if (level.getGameTime() < hitOpenAt || isRemoved()) {
            // Still cooling down: the hit only makes a sound and a small burst.
            Fx.sound(level, core, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.HOSTILE, 0.55f, 0.5f);
            Fx.burst(level, SEAL_VIOLET, core, 2, 0.12, 0.005);
            return true;
        }
        hitOpenAt = level.getGameTime() + HIT_COOLDOWN_TICKS;
        int hits = hitsTaken() + 1;
        entityData.set(DATA_HITS_TAKEN, (byte) hits);
        ArbiterEntity owner = owner();
        // The owner hears of every counted hit, including the one that shatters.
        if (owner != null) owner.onSealStruck(attacker);
        if (hits >= MAX_HITS) shatter(level, core);
        else {
            Fx.burst(level, SEAL_VIOLET, core, 10, 0.3, 0.02);
            Vfx.sphere(level, core, 0.85, 0xE89BFF, 4);
            Fx.sound(level, core, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE,
                    1.0f, 0.7f + hits * 0.15f);
        }
        return true;
    }

    private void shatter(ServerLevel level, Vec3 core) {
        Vfx.sphere(level, core, 0.9, 0xB026FF, 7);
        Vfx.ring(level, core, 1.4, 0xE89BFF, 9);
        Fx.burst(level, SEAL_VIOLET, core, 24, 0.45, 0.05);
        Fx.sound(level, core, (SoundEvent) AwakenedSounds.ARBITER_SEAL_SHATTER.get(), SoundSource.HOSTILE, 1.5f, 1.0f);
        ArbiterEntity owner = owner();
        // The owner is told before discard, while the seal is still in the level.
        if (owner != null) owner.onSealShattered(this);
        discard();
    }

    private void discardOrphan() {
        ArbiterEntity owner = owner();
        if (owner != null) owner.onSealDiscarded(this);
        discard();
    }

    protected boolean isLocalClientAuthoritative() {
        // Only a seal bound to a known owner is treated as authoritative locally.
        return owner() != null;
    }

    @Override public boolean isPickable() { return true; }
    @Override public boolean isPushable() { return false; }
    public boolean canBeAffected(MobEffectInstance effect) { return false; }
    public boolean removeWhenFarAway(double distance) { return false; }
    public boolean shouldBeSaved() { return false; }
    protected SoundEvent getAmbientSound() { return null; }
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    protected SoundEvent getDeathSound() { return null; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return takeHit(level, source);
    }

    public boolean hurtClient(DamageSource source) { return true; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Until bind sets a real id, owner() is expected to find no Arbiter. The server tick then
        // discards the seal.
        builder.define(DATA_OWNER_ID, -1);
        builder.define(DATA_ORBIT_INDEX, (byte) 0);
        builder.define(DATA_HITS_TAKEN, (byte) 0);
        // The direction defaults to +1 until bind sets it from the phase.
        builder.define(DATA_ORBIT_DIR, (byte) 1);
    }
}
