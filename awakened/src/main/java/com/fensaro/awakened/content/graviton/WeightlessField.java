/*
 * Runs a short-lived field that makes hostile living entities near a point weightless, lifts them,
 * then drops them for fall-typed damage scaled by the height they fall. Each server tick the owner
 * calls tick with the caster; the field catches new targets, steers and disarms floating mobs,
 * damps hostile projectiles, and then settles landings. tick returns false once the field window
 * has passed and no floating or falling entity remains, and release tears everything down early.
 * The static FLOATING set is shared by every field, so an entity is never caught by two fields at
 * once. The static LIVE list lets crowded refuse a new field that overlaps an active one in the
 * same level.
 */
package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.core.Attrs;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class WeightlessField {

public static final String DROP_FEAT = "graviton_drop";

/**
 * Key of the gravity modifier that is written on catch, switched for the warning, reset by restore
 * and read by zeroG.
 */
public static final Identifier ZERO_G_ID = AwId.of("graviton_weightless");

/**
 * Length of the active window in ticks, which is 3 seconds at 20 ticks per second.
 */
static final int FIELD_TICKS = 20 * 3;

/**
 * A body's modifier switches to TELL_AMOUNT this many ticks before its end, and zeroG then reports
 * ABOUT_TO_DROP.
 */
static final int TELL_TICKS = 10;

/**
 * With ADD_MULTIPLIED_TOTAL, gravity is multiplied by (1 + -1.0), which gives zero.
 */
private static final double FLOAT_AMOUNT = -1.0;

/**
 * Keeps 0.001 of normal gravity, which is close enough to weightless but still tells zeroG apart
 * from FLOAT_AMOUNT.
 */
private static final double TELL_AMOUNT = -0.999;

public static final int NOT_FLOATING = 0;

public static final int FLOATING_NOW = 1;

public static final int ABOUT_TO_DROP = 2;

/**
 * No new entities are caught in the last 20 ticks, so catching runs only through age 40.
 */
private static final int LATE_CATCH_TICKS = 20;

/**
 * A caught player floats at most this long, and never past the field's end.
 */
static final int PLAYER_TICKS = 30;

/**
 * The catch box reaches 2 blocks below the center and 5 above it.
 */
private static final double BELOW = 2.0, ABOVE = 5.0;

static final Lab.Value RISE = Lab.SERVER.def("graviton.weightless.rise", 5.0, 1.0, 12.0, 0.25);

/**
 * Each body's target height varies by up to half a block either way.
 */
private static final double RISE_JITTER = 0.5;

/**
 * Each tick the vertical speed is this fraction of the gap to the target height, before clamping.
 */
private static final double RISE_EASE = 0.2;

private static final Lab.Value RISE_MAX_UP = Lab.SERVER.def("graviton.weightless.rise_speed", 0.35, 0.05, 1.0, 0.01);

private static final double RISE_MAX_DOWN = -0.06;

/**
 * Fraction of horizontal speed kept per tick while a mob floats, unless it was just hurt.
 */
private static final double DRIFT_KEEP = 0.6;

private static final float SPIN_DEG = 2.5f;

// Upward start speed per block of rise, so a player coasts the full rise over PLAYER_TICKS under 0.98 drag.
private static final double PLAYER_LIFT_PER_BLOCK = 0.02 / (1.0 - Math.pow(0.98, PLAYER_TICKS));

/**
 * Downward speed given at release, and horizontal speed is cut to 20% at the same time.
 */
private static final double DROP_VY = -1.1;

/**
 * The counted fall is capped at 12 blocks, so the damage has an upper bound.
 */
private static final double DROP_FALL_CAP = 12.0;

/**
 * A drop that has not landed after 60 ticks is abandoned without damage.
 */
private static final int DROP_MAX_TICKS = 60;

/**
 * A projectile in the field keeps 85% of its speed each tick.
 */
private static final double PROJECTILE_DAMP = 0.85;

private static final Set<UUID> FLOATING = ConcurrentHashMap.newKeySet();

private static final java.util.List<WeightlessField> LIVE = new java.util.ArrayList<>();

/**
 * Only fields still in their active window count. Centers closer than twice the radius overlap, so
 * with radius 4, any live field within 8 blocks blocks a new one.
 */
static boolean crowded(final ServerLevel level, final Vec3 center, final double radius) {
    for (final WeightlessField f : LIVE) {
        if (f.level == level && f.age <= FIELD_TICKS && f.center.distanceToSqr(center) < 4.0 * radius * radius) {
            return true;
        }
    }
    return false;
}

/**
 * Reads the state from the modifier amount. For example, -1.0 gives FLOATING_NOW, while -0.999 is
 * above -0.9999 and gives ABOUT_TO_DROP.
 */
public static int zeroG(final LivingEntity e) {
    final AttributeInstance gravity = e.getAttribute(Attributes.GRAVITY);
    final AttributeModifier m = gravity == null ? null : gravity.getModifier(ZERO_G_ID);
    if (m == null) {
        return NOT_FLOATING;
    }
    return m.amount() > FLOAT_AMOUNT + 1.0e-4 ? ABOUT_TO_DROP : FLOATING_NOW;
}

static boolean isFloating(final Entity entity) {
    return entity != null && FLOATING.contains(entity.getUUID());
}

static void forgetAll() {
    FLOATING.clear();
    LIVE.clear();
}

private final ServerLevel level;

private final Vec3 center;

private final double radius, rise;

private final float dropDamage, dropPerBlock;

private final String loopKey;

private final List<Body> bodies = new ArrayList<>();

private final List<Drop> drops = new ArrayList<>();

/**
 * UUIDs this field has already caught, so a player released after PLAYER_TICKS is not lifted again
 * by the same field.
 */
private final Set<UUID> seen = new HashSet<>();

/**
 * Incremented at the start of tick, so the first tick sees age 1.
 */
private int age;

WeightlessField(final ServerLevel level, final Vec3 center, final double radius,
final double rise, final float dropDamage, final float dropPerBlock, final int serial) {
    this.level = level;
    this.center = center;
    this.radius = radius;
    this.rise = rise;
    this.dropDamage = dropDamage;
    this.dropPerBlock = dropPerBlock;
    // Per-field key for the ambient loop, which release uses to stop it.
    this.loopKey = "graviton_weightless_" + serial;
    LIVE.add(this);
}

ServerLevel level() {
    return level;
}

/**
 * Catching, projectile drift and field effects run only while age is at most FIELD_TICKS. Bodies
 * and drops keep ticking after that, so landings made after the window still deal damage.
 */
boolean tick(final ServerPlayer caster) {
    age++;
    if (age <= FIELD_TICKS) {
        if (age <= FIELD_TICKS - LATE_CATCH_TICKS) {
            catchNew(caster);
        }
        driftProjectiles(caster);
        WeightlessFx.fieldTick(level, center, radius, age, FIELD_TICKS, TELL_TICKS, loopKey);
        if (age == FIELD_TICKS) {
            WeightlessFx.dropBeat(level, center);
        }
    }
    tickBodies();
    tickDrops(caster);
    final boolean open = age <= FIELD_TICKS
        || !bodies.isEmpty()
        || !drops.isEmpty();
    if (!open) {
        LIVE.remove(this);
    }
    return open;
}

/**
 * Broad-phase box for entity queries, which inside then narrows to a vertical cylinder.
 */
private AABB zone() {
    return new AABB(
        center.x - radius, center.y - BELOW, center.z - radius,
        center.x + radius, center.y + ABOVE, center.z + radius);
}

/**
 * Checks only horizontal distance, because the height bounds come from zone.
 */
private boolean inside(final Entity e) {
    final double dx = e.getX() - center.x;
    final double dz = e.getZ() - center.z;
    return dx * dx + dz * dz <= radius * radius;
}

private void catchNew(final ServerPlayer caster) {
    final List<LivingEntity> candidates = level.getEntitiesOfClass(
        LivingEntity.class, zone(), candidate -> candidate.isAlive()
            && candidate != caster
            && !candidate.isPassengerOfSameVehicle(caster)
            && !seen.contains(candidate.getUUID())
            && !FLOATING.contains(candidate.getUUID())
            && inside(candidate)
            && eligible(candidate));
    // Only hostiles that pass the filter above are lifted.
    for (final LivingEntity e : Harm.hostilesOnly(caster, candidates)) {
        seen.add(e.getUUID());
        // A player caught at age 12 ends at min(60, 42) = 42, and one caught at age 35 ends at 60.
        // Non-players always ride out the full window.
        final int end = e instanceof Player
            ? Math.min(FIELD_TICKS, age + PLAYER_TICKS) : FIELD_TICKS;
        final double target = e.getY() + rise
            + (level.random.nextDouble() * 2.0 - 1.0) * RISE_JITTER;
        final float spin = level.random.nextBoolean() ? SPIN_DEG : -SPIN_DEG;
        bodies.add(new Body(e, target, end, spin));
        FLOATING.add(e.getUUID());
        Attrs.set(e, Attributes.GRAVITY, ZERO_G_ID, FLOAT_AMOUNT,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        e.resetFallDistance();
        if (e instanceof Player) {
            final Vec3 v = e.getDeltaMovement();
            // Players are never steered, so this single push must carry the rise. With the default
            // rise of 5 it is about 0.22 per tick, and 0.98 drag makes that sum to 5 blocks over
            // 30 ticks.
            e.setDeltaMovement(v.x * 0.3, rise * PLAYER_LIFT_PER_BLOCK, v.z * 0.3);
            // Marks the velocity so the server sends it to the client.
            e.hurtMarked = true;
        }
        disarm(e);
        WeightlessFx.lifted(level, e);
    }
}

private static boolean eligible(final LivingEntity e) {
    if (e instanceof ArmorStand) {
        return false;
    }
    if (e instanceof final Player p) {
        return !p.isSpectator() && !p.isCreative();
    }
    return true;
}

/**
 * An entity that died, was removed or changed level only has its gravity restored and gets no
 * drop. For a non-player ending at 60, the warning switch happens at age 50 and the drop at 60.
 */
private void tickBodies() {
    final Iterator<Body> it = bodies.iterator();
    while (it.hasNext()) {
        final Body body = it.next();
        final LivingEntity e = body.entity;
        if (!e.isAlive() || e.isRemoved() || e.level() != level) {
            restore(e);
            it.remove();
            continue;
        }
        // Clearing fall distance every tick keeps vanilla fall damage from stacking on top of the
        // drop damage.
        e.resetFallDistance();
        if (age >= body.end) {
            restore(e);
            it.remove();
            drop(e);
            continue;
        }
        if (age == body.end - TELL_TICKS) {
            Attrs.set(e, Attributes.GRAVITY, ZERO_G_ID, TELL_AMOUNT,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }
        if (!(e instanceof Player)) {
            steer(e, body);
            disarm(e);
        }
    }
}

/**
 * If the target is 5 blocks above, 5 × 0.2 = 1.0 is clamped to the rise speed, which is 0.35 by
 * default. If the body is 1 block above the target, -0.2 is clamped to -0.06. The bob phase
 * depends on the entity id, so bodies do not bob in step.
 */
private void steer(final LivingEntity e, final Body body) {
    final Vec3 v = e.getDeltaMovement();
    final double bob = Math.sin((age + e.getId()) * 0.18) * 0.012;
    final double vy = Mth.clamp((body.targetY - e.getY()) * RISE_EASE,
        RISE_MAX_DOWN, RISE_MAX_UP.get()) + bob;
    // Horizontal speed is not damped while hurtTime is set, so knockback still carries.
    final double keep = e.hurtTime > 0 ? 1.0 : DRIFT_KEEP;
    e.setDeltaMovement(v.x * keep, vy, v.z * keep);
    e.hurtMarked = true;
    final float yaw = e.getYRot() + body.spin;
    e.setYRot(yaw);
    e.setYBodyRot(yaw);
    e.setYHeadRot(yaw);
}

/**
 * Runs on catch and on every steer tick. It clears the target, navigation and attack memory, and
 * sets a creeper's swell to shrink.
 */
private static void disarm(final LivingEntity e) {
    if (e instanceof final Mob mob) {
        mob.setTarget(null);
        mob.setAggressive(false);
        mob.getNavigation().stop();
        mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        if (mob instanceof final Creeper creeper) {
            creeper.setSwellDir(-1);
        }
    }
}

private void drop(final LivingEntity e) {
    final Vec3 v = e.getDeltaMovement();
    e.setDeltaMovement(v.x * 0.2, DROP_VY, v.z * 0.2);
    e.hurtMarked = true;
    e.resetFallDistance();
    // The height at release is the reference for the damage computed on landing.
    drops.add(new Drop(e, e.getY()));
    WeightlessFx.dropRush(level, e);
}

private void tickDrops(final ServerPlayer caster) {
    final List<LivingEntity> hurt = new java.util.ArrayList<>();
    final Iterator<Drop> it = drops.iterator();
    while (it.hasNext()) {
        final Drop d = it.next();
        final LivingEntity e = d.entity;
        // The counter rises before any check, so the landing test below waits until at least the
        // second tick.
        d.ticks++;
        if (!e.isAlive() || e.isRemoved() || e.level() != level
            || d.ticks > DROP_MAX_TICKS) {
            it.remove();
            continue;
        }
        e.resetFallDistance();
        // A landing in water or lava ends the drop with no damage.
        if (e.isInWater() || e.isInLava()) {
            it.remove();
            continue;
        }
        if (d.ticks >= 2 && e.onGround()) {
            it.remove();
            // With base 4 and 0.5 per block, a 6-block fall deals 7 and a 20-block fall is capped
            // at 12 for 10. A landing higher than the start counts as 0, so only the base applies.
            final double fell = Mth.clamp(d.startY - e.getY(), 0.0, DROP_FALL_CAP);
            final float amount = dropDamage + dropPerBlock * (float) fell;
            if (Dmg.hurtNoKnockback(e, level, Dmg.by(caster, DamageTypes.FALL), amount)) {
                hurt.add(e);
                if (Foes.defeatedBy(e, caster)) {
                    QuestSystem.feat(caster, DROP_FEAT);
                }
            }
            WeightlessFx.dropImpact(level, e, fell);
        }
    }
    if (!hurt.isEmpty()) {
        // Mastery is awarded once per tick, with every entity hurt on that tick.
        MasterySystem.award(caster, MasteryReason.HIT, hurt);
    }
}

private void driftProjectiles(final ServerPlayer caster) {
    // Projectiles without an owner are always affected. Those whose owner fights for the caster,
    // or whom the caster may not harm, are skipped.
    for (final Projectile p : level.getEntitiesOfClass(Projectile.class, zone(), this::inside)) {
        final Entity owner = p.getOwner();
        if (owner != null && (Foes.fightsFor(caster, owner) || !Harm.allowed(caster, owner))) {
            continue;
        }
        final Vec3 v = p.getDeltaMovement();
        if (v.lengthSqr() < 1.0e-4) {
            continue;
        }
        // Adding the projectile's gravity back offsets the pull it applies in its own tick, so the
        // damped speed is not bent downward.
        p.setDeltaMovement(v.scale(PROJECTILE_DAMP).add(0.0, p.getGravity(), 0.0));
        p.hurtMarked = true;
        if (age % 3 == 0) {
            WeightlessFx.projectileDrift(level, p.position());
        }
    }
}

/**
 * An ADD_VALUE of 0 leaves gravity at its normal value.
 */
private static void restore(final LivingEntity e) {
    FLOATING.remove(e.getUUID());
    Attrs.set(e, Attributes.GRAVITY, ZERO_G_ID, 0.0, AttributeModifier.Operation.ADD_VALUE);
}

/**
 * Early teardown: floating bodies get their gravity back, and pending drops are discarded without
 * damage.
 */
void release() {
    for (final Body body : bodies) {
        restore(body.entity);
        WeightlessFx.clearCracks(body.entity);
    }
    for (final Drop d : drops) {
        WeightlessFx.clearCracks(d.entity);
    }
    bodies.clear();
    drops.clear();
    LIVE.remove(this);
    WeightlessFx.stopLoop(level, loopKey);
}

/**
 * One caught entity, with its target height, the age at which it drops, and its per-tick yaw turn.
 */
private static final class Body {

    final LivingEntity entity;

    final double targetY;

    final int end;

    final float spin;

    Body(final LivingEntity entity, final double targetY, final int end, final float spin) {
        this.entity = entity;
        this.targetY = targetY;
        this.end = end;
        this.spin = spin;
    }
}

/**
 * One falling entity, with the height it was released at and the ticks since release.
 */
private static final class Drop {

    final LivingEntity entity;

    final double startY;

    int ticks;

    Drop(final LivingEntity entity, final double startY) {
        this.entity = entity;
        this.startY = startY;
    }
}
}
