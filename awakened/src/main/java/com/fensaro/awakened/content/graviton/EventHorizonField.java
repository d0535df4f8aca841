package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.content.scaler.RayEffects;
import com.fensaro.awakened.core.AwakenedThreat;
import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.TickFreeze;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * The live pull around one {@link EventHorizonEntity}: takes mobs, bosses and players alike inside
 * {@link #PULL_RADIUS} of its centre and folds them into a flat orbit around the disk plane, so a
 * spiral reads as a spiral and not as a ball.
 */
public final class EventHorizonField {

    /** How far the field reaches. */
    static final double PULL_RADIUS = 16.0;

    /** Hurt radius for the crush pulse. */
    static final double INNER_RADIUS = 4.0;

    /** Field pulse period in the opened phase. */
    static final int CRUSH_INTERVAL = 10;

    /** Reference damage per crush pulse to a body inside {@link #INNER_RADIUS}, credited to the caster. */
    static final float CRUSH = 1.5F;

    /** Reference crush damage against a boss. */
    static final float BOSS_CRUSH = 2.5F;

    /**
     * Blast radius of the flash. A body whose box comes this close to the centre takes collapse
     * damage; one farther out, still inside the pull radius, is only thrown.
     */
    static final double COLLAPSE_RADIUS = 8.0;
    /**
     * Reference collapse damage against a non-boss body.
     */
    static final float COLLAPSE = 12.0F;

    /** Max health at or below which a non-boss body reaching the centre is erased outright. */
    static final float ERASE_MAX_HEALTH = 30.0F;

    /** A body's centre must come this close to the hole's centre to be erased. */
    private static final double ERASE_RADIUS = 1.6;

    /** Reference collapse damage against a boss. */
    static final float BOSS_COLLAPSE = 40.0F;

    /** Horizontal escape speed for a body thrown outside the blast radius. */
    private static final double THROW = 1.7;

    /** Upward pop: enough to lift it clear of the floor, not fling it through the roof. */
    private static final double THROW_LIFT = 0.65;

    /**
     * Scales both the throw and the lift for a player. The throw is 1.7 * 0.65 ≈ 1.1 sideways and
     * the lift 0.65 * 0.65 ≈ 0.42 up.
     */
    private static final double THROW_PLAYER = 0.65;

    /**
     * An item or orb whose position comes this close to the centre is stashed.
     */
    private static final double STASH_RADIUS = 1.5;
    /**
     * Base sideways speed of the release pop, randomised to 0.5–1.5 times this, so 0.09 to 0.27.
     */
    private static final double STASH_POP = 0.18;

    /** Inward pull speed at the rim and at the core. */
    private static final double INWARD_RIM = 0.10;
    /**
     * The inward pull is eased on closeness squared, so halfway in (closeness 0.5) it is 0.10 +
     * 0.25 * 0.32 = 0.18, not the midpoint.
     */
    private static final double INWARD_CORE = 0.42;

    /** Orbital swirl that makes the funnel read as a spiral instead of a straight suck into the hole. */
    private static final double SWIRL_RIM = 0.20;
    /**
     * The swirl is linear in closeness, but spiral() fades it out near the centre.
     */
    private static final double SWIRL_CORE = 0.50;

    /**
     * Relaxation of the out-of-plane coordinate toward the disk plane, and its cap, so a falling body
     * settles flat before it reaches the middle.
     */
    private static final double PLANE_EASE = 0.14;
    /**
     * With an ease of 0.14, the cap only binds for a body more than about 2.7 blocks off the plane
     * (0.38 / 0.14).
     */
    private static final double PLANE_MAX = 0.38;

    /** Share of the current velocity kept each tick, so a body keeps some of its own drift. */
    private static final double KEEP = 0.35;

    /** Pull strength once the hole has started collapsing. */
    private static final double COLLAPSE_BOOST = 1.6;

    /** Milder tow for a player. */
    private static final double PLAYER_SCALE = 0.55;

    /** Reapply player capture every few ticks. */
    private static final int PLAYER_PULL_INTERVAL = 3;

    /** Vertical velocity given to a towed player. */
    private static final double PLAYER_LIFT = 0.02;

    /** Radial speed for loose items and orbs at the rim and at the core. */
    private static final double LOOSE_SPEED_RIM = 0.25;
    /**
     * Eased linearly on closeness and scaled by the phase strength.
     */
    private static final double LOOSE_SPEED_CORE = 0.60;

    /** Fields that are currently running. */
    private static final Set<EventHorizonField> LIVE = ConcurrentHashMap.newKeySet();

    private final ServerLevel level;
    private final EventHorizonEntity hole;
    private final Vec3 center;
    /** Rotated disk-plane normal. Bodies are compressed toward this plane. */
    private final Vec3 normal;
    private final float crush;
    private final float bossCrush;
    private final float collapseDamage;
    private final float bossCollapse;

    /**
     * Items and XP orbs that reached {@link #STASH_RADIUS} of the centre, held still in the hole until
     * the collapse or an early release. Kept by entity, since one can leave between two ticks.
     */
    private final Map<UUID, Entity> stash = new LinkedHashMap<>();

    /** Living bodies this field has landed a hit on. */
    private final Set<LivingEntity> hurt = new HashSet<>();

    /** Bodies whose defeat was credited to the caster. */
    private final Set<UUID> killed = new HashSet<>();

    /** Bodies tried for erasure once, so a failed attempt is not repeated every tick. */
    private final Set<UUID> eraseTried = new HashSet<>();

    /** Ticks the field has run. Drives the crush pulse and the player tug. */
    private int age;

    /** Whether the collapse feat has already been reported. */
    private boolean featReported;

    /**
     * Once set, tick() always returns false and release() does nothing.
     */
    private boolean finished;

    /**
     * Registers itself in LIVE at once. The disk normal is read once here, so a later change to
     * the hole's disk does not reach this field.
     */
    EventHorizonField(ServerLevel level, EventHorizonEntity hole, Vec3 center,
            float crush, float bossCrush, float collapseDamage, float bossCollapse) {
        this.level = level;
        this.hole = hole;
        this.center = center;
        this.normal = hole.diskNormal();
        this.crush = crush;
        this.bossCrush = bossCrush;
        this.collapseDamage = collapseDamage;
        this.bossCollapse = bossCollapse;
        LIVE.add(this);
    }

    ServerLevel level() {
        return level;
    }

    /** Advance one tick. Returns whether the field should keep running. */
    boolean tick(ServerPlayer caster) {
        if (finished) {
            return false;
        }
        if (hole.isRemoved()) {
            // The hole can be removed before the sustain runs out; the grip still has to let go.
            release();
            return false;
        }
        // Counts field ticks, not hole ticks, so the crush and player beats are phased from when
        // this field started.
        age++;
        EventHorizonVisuals.Phase p = hole.phase();

        if (p.flashing()) {
            // The collapse fires once; the field finishes right after.
            collapse(caster);
            finish();
            return false;
        }

        // While holding, the pull ramps with the opening from 0 to 1. Once the collapse ramp
        // starts, it is a fixed, stronger pull.
        double strength = p.holding() ? p.open() : COLLAPSE_BOOST;
        // Crushing waits until the hole is fully open, then lands every tenth field tick.
        boolean crushing = p.open() >= 1.0F && age % CRUSH_INTERVAL == 0;
        pullBodies(caster, strength, crushing);
        pullLoose(strength);
        // Runs after pullLoose so an item stashed this tick is pinned in the same tick.
        holdStash();
        return true;
    }

    /** Living bodies within {@code radius}, filtered through {@link Harm#hostilesOnly}. */
    private List<LivingEntity> bodiesIn(ServerPlayer caster, double radius) {
        // The cube is only a coarse prefilter. The spherical cut is reach(), measured to the
        // body's box.
        List<LivingEntity> found = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius + 4.0),
                e -> e != caster
                        // Nothing riding with the caster is pulled.
                        && !e.isPassengerOfSameVehicle(caster)
                        && e.isAlive()
                        && eligible(e)
                        && reach(e) <= radius);
        return Harm.hostilesOnly(caster, found);
    }

    /** Armor stands, spectators and creative players are left alone. */
    private static boolean eligible(LivingEntity e) {
        if (e instanceof ArmorStand) return false;
        if (e instanceof Player p) return !p.isSpectator() && !p.isCreative();
        return true;
    }

    /** Distance to the nearest point of the body's box, not to where its feet stand. */
    private double reach(Entity e) {
        AABB box = e.getBoundingBox();
        double x = Mth.clamp(center.x, box.minX, box.maxX);
        double y = Mth.clamp(center.y, box.minY, box.maxY);
        double z = Mth.clamp(center.z, box.minZ, box.maxZ);
        // Zero when the centre lies inside the body's box.
        return Math.sqrt(center.distanceToSqr(x, y, z));
    }

    static boolean isBoss(LivingEntity e) {
        // Any one of the three checks is enough to count as a boss.
        return e instanceof AwakenedThreat threat && threat.isBoss() || RayEffects.isBoss(e) || e.getType().is(Tags.EntityTypes.BOSSES);
    }

    /**
     * Only non-player, non-boss, vulnerable bodies with a max health of 30 or less can be erased.
     */
    private static boolean erasable(LivingEntity e) {
        return !(e instanceof Player) && !isBoss(e) && !e.isInvulnerable()
                && e.getMaxHealth() <= ERASE_MAX_HEALTH;
    }

    /** Pull every body, and apply the crush on its own beat. */
    private void pullBodies(ServerPlayer caster, double strength, boolean crushing) {
        List<LivingEntity> crushed = new ArrayList<>();
        for (LivingEntity e : bodiesIn(caster, PULL_RADIUS)) {
            // A frozen body is skipped entirely: it is not pulled, erased or crushed.
            if (TickFreeze.isFrozen(e)) continue;

            Vec3 mid = e.getBoundingBox().getCenter();
            // 1 at the centre and 0 at the rim. A reach of 12 gives 0.25.
            double closeness = 1.0 - Mth.clamp(reach(e) / PULL_RADIUS, 0.0, 1.0);

            if (e instanceof Player player) {
                // Players are tugged every few ticks with a milder, flattened pull instead of being steered.
                if (age % PLAYER_PULL_INTERVAL == 0) tugPlayer(player, mid, closeness, strength);
            } else {
                steer(e, mid, closeness, strength);
            }
            // Reset every tick so the lift and drop of the pull never builds up into fall damage.
            e.resetFallDistance();
            // eraseTried is only marked once the body is at the centre, so each body gets one
            // attempt. The crush is skipped on that tick whether or not the attempt killed it.
            if (erasable(e) && mid.distanceTo(center) <= ERASE_RADIUS && eraseTried.add(e.getUUID())) {
                erase(caster, e);
                continue;
            }
            // Only hits that actually landed go into the mastery award.
            if (crushing && reach(e) <= INNER_RADIUS && crush(caster, e)) {
                crushed.add(e);
            }
        }
        if (!crushed.isEmpty()) {
            // One award covers every body crushed on this beat.
            MasterySystem.award(caster, MasteryReason.HIT, crushed);
        }
    }

    /**
     * The disk-frame velocity a body at {@code mid} should have: relaxed to the plane, pulled inward
     * (strongest near the centre) and swept around the hole.
     */
    private Vec3 spiral(Vec3 mid, double closeness, double inwardRim, double inwardCore, double swirlScale) {
        // h is the signed distance off the disk plane, and inPlane the offset within it.
        Vec3 r = mid.subtract(center);
        double h = r.dot(normal);
        Vec3 inPlane = r.subtract(normal.scale(h));
        double rho = inPlane.length();
        double ease = closeness * closeness;

        double inward = Mth.lerp(ease, inwardRim, inwardCore);
        double swirl = Mth.lerp(closeness, SWIRL_RIM, SWIRL_CORE) * swirlScale;

        // Pushes back toward the plane. A body 1 block above it gets -0.14 along the normal.
        Vec3 v = normal.scale(Mth.clamp(-h * PLANE_EASE, -PLANE_MAX, PLANE_MAX));
        if (rho > 0.001) {
            // The guard avoids dividing by a near-zero length right on the axis. There the body
            // only gets the plane correction.
            Vec3 radial = inPlane.scale(1.0 / rho);

            // The spin is flat too, and fades inside the horizon so the core reads as absorbing.
            double fade = Mth.clamp((rho - INNER_RADIUS * 0.2) / (INNER_RADIUS * 0.8), 0.0, 1.0);
            // normal × radial is the in-plane tangent, so the swirl always turns the same way
            // about the normal.
            v = v.add(radial.scale(-inward)).add(normal.cross(radial).scale(swirl * fade));
        }
        return v;
    }

    private void steer(LivingEntity e, Vec3 mid, double closeness, double strength) {
        Vec3 want = spiral(mid, closeness, INWARD_RIM, INWARD_CORE, 1.0).scale(strength);
        // Blend part of the existing velocity with the target, and cancel gravity for this tick.
        Vec3 v = e.getDeltaMovement().scale(KEEP)
                .add(want.scale(1.0 - KEEP))
                .add(0.0, e.getGravity(), 0.0);
        e.setDeltaMovement(v);
        // Marks the velocity to be sent to clients.
        e.hurtMarked = true;
        // Skipping this step would leave no-AI mobs hanging in place.
        if (e instanceof Mob mob && mob.isNoAi()) {
            // A no-AI mob does not move itself, so apply the displacement directly.
            mob.move(MoverType.SELF, v);
        }
    }

    private void tugPlayer(Player player, Vec3 mid, double closeness, double strength) {
        Vec3 want = spiral(mid, closeness, INWARD_RIM, INWARD_CORE, 1.0).scale(strength * PLAYER_SCALE);
        // Only the horizontal spiral is kept. Vertical speed is replaced by a small fixed lift, so
        // the plane correction does not apply to players.
        player.setDeltaMovement(want.x, PLAYER_LIFT, want.z);
        player.hurtMarked = true;
    }

    /** One beat of credited damage; bosses take magic damage, everything else a player attack. */
    private boolean crush(ServerPlayer caster, LivingEntity e) {
        boolean boss = isBoss(e);
        DamageSource src = Dmg.by(caster, boss ? DamageTypes.MAGIC : DamageTypes.PLAYER_ATTACK);
        return strike(caster, e, src, boss ? bossCrush : crush);
    }

    private void erase(ServerPlayer caster, LivingEntity e) {
        // Exceed current health plus absorption so the hit is lethal.
        float lethal = e.getHealth() + e.getAbsorptionAmount() + 100.0F;
        if (strike(caster, e, Dmg.by(caster, DamageTypes.GENERIC_KILL), lethal) && e.isDeadOrDying()) {
            // The vanilla death tick removes a body once deathTime reaches 20, so this makes an
            // erased body vanish on the next tick instead of playing the fall-over.
            e.deathTime = Math.max(e.deathTime, 19);
            e.setDeltaMovement(Vec3.ZERO);
            e.hurtMarked = true;
        }
    }

    private boolean strike(ServerPlayer caster, LivingEntity e, DamageSource src, float amount) {
        // hurt keeps the entities themselves, while killed and eraseTried keep UUIDs.
        boolean landed = Dmg.hurtThrough(e, level, src, amount);
        if (landed) {
            hurt.add(e);
            if (Foes.defeatedBy(e, caster)) {
                killed.add(e.getUUID());
                // Report the feat once three bodies have been killed by this field.
                if (!featReported && killed.size() >= 3) {
                    featReported = true;
                    QuestSystem.feat(caster, "graviton_collapse");
                }
            }
        }
        return landed;
    }

    /** Drag items and orbs toward the centre; stash the ones that reach it. */
    private void pullLoose(double strength) {
        // Loose entities are measured from their position, not their box. Entities already stashed
        // are excluded.
        List<Entity> loose = level.getEntitiesOfClass(Entity.class,
                new AABB(center, center).inflate(PULL_RADIUS),
                e -> (e instanceof ItemEntity || e instanceof ExperienceOrb)
                        && e.isAlive()
                        && !stash.containsKey(e.getUUID())
                        && e.distanceToSqr(center) <= PULL_RADIUS * PULL_RADIUS);
        for (Entity e : loose) {
            Vec3 to = center.subtract(e.position());
            double d = to.length();
            if (d <= STASH_RADIUS) {
                stash.put(e.getUUID(), e);
                continue;
            }
            double closeness = 1.0 - Mth.clamp(d / PULL_RADIUS, 0.0, 1.0);
            double speed = Mth.lerp(closeness, LOOSE_SPEED_RIM, LOOSE_SPEED_CORE) * strength;
            // Zero inward pull here leaves only the plane correction and a reduced swirl. The
            // radial part is added next.
            Vec3 v = spiral(e.position(), closeness, 0.0, 0.0, 0.6)
                    .scale(strength)
                    // A direct radial component, never overshooting the centre.
                    .add(to.scale(Math.min(speed, d) / d));
            // Keeps only 20% of the old velocity, far less than bodies keep, so light entities
            // follow the field closely.
            e.setDeltaMovement(e.getDeltaMovement().scale(0.2)
                    .add(v)
                    .add(0.0, e.getGravity(), 0.0));
            e.hurtMarked = true;
        }
    }

    /** Keep the stash in the hole, still and un-pickable. */
    private void holdStash() {
        Iterator<Entity> it = stash.values().iterator();
        while (it.hasNext()) {
            Entity e = it.next();
            // Dropped from the stash once it dies, is picked up or merged, or changes level.
            if (!e.isAlive() || e.level() != level) {
                it.remove();
                continue;
            }
            // Places the entity so the middle of its box sits on the hole's centre.
            e.setPos(center.x, center.y - e.getBbHeight() * 0.5, center.z);
            e.setDeltaMovement(Vec3.ZERO);
            e.hurtMarked = true;
            // Refreshed every tick so a held item can never be picked up.
            if (e instanceof ItemEntity item) item.setPickUpDelay(10);
        }
    }

    /** Let the stash go: on collapse with a small pop, on severance where it hangs in the air. */
    private void releaseStash(boolean pop) {
        for (Entity e : stash.values()) {
            if (!e.isAlive()) continue;
            if (pop) {
                double a = level.random.nextDouble() * Math.PI * 2.0;
                double s = STASH_POP * (0.5 + level.random.nextDouble());
                // Random direction in the horizontal plane, always with the same small upward
                // speed.
                e.setDeltaMovement(Math.cos(a) * s, 0.2, Math.sin(a) * s);
            } else {
                e.setDeltaMovement(Vec3.ZERO);
            }
            e.hurtMarked = true;
            if (e instanceof ItemEntity item) item.setPickUpDelay(10);
        }
        stash.clear();
    }

    /**
     * The flash: bodies in the blast take credited damage and are thrown clear, the stash pops out,
     * and mastery is awarded for the bodies this field hurt.
     */
    private void collapse(ServerPlayer caster) {
        // Bodies come from the whole pull radius. Only those within the blast radius are damaged,
        // but every living, unfrozen one is thrown.
        for (LivingEntity e : bodiesIn(caster, PULL_RADIUS)) {
            if (reach(e) <= COLLAPSE_RADIUS) {
                boolean boss = isBoss(e);
                DamageSource src = Dmg.by(caster, boss ? DamageTypes.MAGIC : DamageTypes.PLAYER_ATTACK);
                strike(caster, e, src, boss ? bossCollapse : collapseDamage);
            }
            if (e.isAlive() && !TickFreeze.isFrozen(e)) {
                throwOut(e);
            }
        }
        releaseStash(true);

        // One award: a kill if any counted body was killed, otherwise a hit on the last counted body.
        LivingEntity victim = null;
        boolean anyKill = false;
        // hurt is a HashSet, so which body ends up as victim when nothing was killed is not
        // predictable.
        for (LivingEntity e : hurt) {
            if (!Foes.counts(caster, e)) continue;
            victim = e;
            if (killed.contains(e.getUUID())) {
                anyKill = true;
                break;
            }
        }
        if (victim != null) {
            MasterySystem.award(caster, anyKill ? MasteryReason.KILL : MasteryReason.HIT, victim);
        }

        // The shockwave starts on the ground below the hole, not at its hanging centre.
        Vec3 floor = center.subtract(0.0, hole.groundDrop(), 0.0);
        Fx.groundShockwave(level, floor, 1.5, PULL_RADIUS + 4.8, 16, true, GravitonPalette.WARM);
        Fx.screenShake(level, center, 32.0, 14, GravitonPalette.WARM, true, true);
    }

    private void throwOut(LivingEntity e) {
        Vec3 away = e.getBoundingBox().getCenter().subtract(center);
        // The throw is horizontal only; the lift is set separately.
        away = new Vec3(away.x, 0.0, away.z);
        if (away.lengthSqr() < 1.0E-4) {
            // Standing on the dead centre has no outward direction; any one is as good as any other.
            double a = level.random.nextDouble() * Math.PI * 2.0;
            away = new Vec3(Math.cos(a), 0.0, Math.sin(a));
        }
        // Players get both a shorter throw and a smaller lift.
        double scale = e instanceof Player ? THROW_PLAYER : 1.0;
        away = away.normalize().scale(THROW * scale);
        e.setDeltaMovement(away.x, THROW_LIFT * scale, away.z);
        e.hurtMarked = true;
        e.resetFallDistance();
    }

    private void finish() {
        finished = true;
        LIVE.remove(this);
    }

    /**
     * Stops the field early: collapses the hole if it is still there and lets the stash go where it
     * hangs, without a pop.
     */
    void release() {
        // Safe to call repeatedly; only the first call acts.
        if (finished) return;
        if (!hole.isRemoved()) {
            hole.collapseNow();
        }
        releaseStash(false);
        finish();
    }

    /** Release every live field. */
    static void releaseAll() {
        // Iterates a copy, because release() removes each field from LIVE.
        for (EventHorizonField field : new ArrayList<>(LIVE)) {
            field.release();
        }
        LIVE.clear();
    }
}
