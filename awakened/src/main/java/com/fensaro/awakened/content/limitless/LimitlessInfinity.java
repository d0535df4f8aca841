/*
 * Catches incoming projectiles and melee blows for a player who has the limitless power with
 * Infinity switched on. Each tick, tick() first moves already-caught shots through braking,
 * holding and release, then scans a box around the player for new shots whose path would hit.
 * onImpact and onIncoming catch, at the moment of contact, whatever the scan missed. Every catch
 * is paid from the player's resource through pay(). State lives in static maps keyed by player
 * UUID and entity id: SHOTS for shots being stopped, LET_GO for recently released ones, and
 * BROKE_CUE for cue timing, whose entries are removed only by forget and forgetAll.
 */
package com.fensaro.awakened.content.limitless;

import com.fensaro.awakened.core.AbilityGate;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.HitKind;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.data.PowerData;
import com.fensaro.awakened.core.power.PowerResource;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.rules.PvpRules;
import com.fensaro.awakened.core.stamina.StaminaSystem;
import com.fensaro.awakened.mixin.LivingHurtCooldownAccessor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Infinity: shots on course for the player are slowed to a stop in front of them, held briefly and then
 * let go, and melee blows are stopped, each paid for with the player's resource.
 */
public final class LimitlessInfinity {

    /**
     * Ticks a caught shot may spend braking. Because advance() tests with a strict greater-than, a
     * shot caught at tick 100 and still short of its stop point at tick 121 is let go where it is
     * rather than held.
     */
    private static final int BRAKE_GIVE_UP = 20;

    /**
     * Passed to StaminaSystem.effectiveCost on every payment, and listed by
     * LimitlessPower.extraBalanceKeys.
     */
    static final String BALANCE_KEY = "LimitlessInfinity";

    /**
     * The player who released a shot, and the game tick until which that release is remembered;
     * letGo always sets until to 80 ticks after the release.
     */
    private record Memo(UUID by, long until) {}

    /**
     * Per-shot state. stoppedAt stays -1 while the shot is braking and becomes the tick it reached
     * its stop point, which switches advance() from braking it to holding it.
     */
    private static final class Shot {
        final ShotHold hold;
        final Vec3 stop;
        /** Direction back along the way it came. */
        final Vec3 from;
        /**
         * Tick the catch began: it drives the braking timeout and is sent to clients in the stop
         * payload.
         */
        final int started;
        /** Whose shot this is, for the mastery reward when it stops. */
        @Nullable final Entity shooter;
        int stoppedAt = -1;

        Shot(ShotHold hold, Vec3 stop, Vec3 from, int started, @Nullable Entity shooter) {
            this.hold = hold;
            this.stop = stop;
            this.from = from;
            this.started = started;
            this.shooter = shooter;
        }
    }

    /**
     * Player UUID, then projectile entity id, then shot, so lookups by projectile are per player;
     * advance() removes a player's inner map once it empties.
     */
    private static final Map<UUID, Map<Integer, Shot>> SHOTS = new HashMap<>();

    /**
     * Shots the player let go of, remembered so this player's own scan does not catch them right back.
     */
    private static final Map<Integer, Memo> LET_GO = new HashMap<>();

    /** Last time the "not enough" cue was played for this player, so an empty spike can't spam it. */
    private static final Map<UUID, Long> BROKE_CUE = new HashMap<>();

    private LimitlessInfinity() {
    }

    /** True while the limitless user can stop things mid-air. */
    public static boolean up(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) return false;
        PowerData data = PowerService.data(player);
        return LimitlessPower.ID.equals(data.powerId())
                && LimitlessPower.INFINITY.enabled(data)
                && !AbilityGate.isSealed(player);
    }

    /**
     * Held shots are advanced before the scan, so candidate(), through stopping(), skips them and
     * no shot is caught twice in one tick. When Infinity goes down, every held shot is released at
     * once.
     */
    public static void tick(ServerPlayer player) {
        if (!up(player)) {
            releaseAll(player);
            return;
        }
        ServerLevel level = player.level();
        // Game time is truncated to int; every tick stamp in this class uses this same int clock.
        int now = (int) level.getGameTime();

        Map<Integer, Shot> shots = SHOTS.get(player.getUUID());
        if (shots != null) {
            advance(player, level, shots, now);
        }
        scan(player, level, now);

        // Expired release memos are swept only every 20 ticks, so a memo can outlive its until
        // value by up to 19 ticks.
        if (now % 20 == 0) LET_GO.values().removeIf(m -> m.until < now);
    }

    /**
     * Each shot takes exactly one branch per tick: dead shots are dropped without a release, shots
     * in another level or past the braking timeout or held for 10 ticks are let go, braking shots
     * move closer, and stopped shots are held. Removal goes through the iterator so the map can
     * change while it is walked.
     */
    private static void advance(ServerPlayer player, ServerLevel level, Map<Integer, Shot> shots, int now) {
        var it = shots.values().iterator();
        while (it.hasNext()) {
            Shot s = it.next();
            Projectile p = s.hold.shot();
            // A dead projectile is simply forgotten; no memo is written and no hold is dropped.
            if (!p.isAlive()) { it.remove(); continue; }

            if (p.level() != level) {
                // No longer in the player's world.
                it.remove();
                letGo(player, s, now);
                continue;
            }

            if (s.stoppedAt < 0 && now - s.started > BRAKE_GIVE_UP) {
                // Never reached its stop point in time.
                it.remove();
                letGo(player, s, now);
                continue;
            }

            if (s.stoppedAt < 0) {
                brake(player, level, s, now);
                continue;
            }

            // Hold time is counted from stoppedAt, not from the catch: a shot stopped at tick 100
            // is released at tick 110.
            if (now - s.stoppedAt >= 10) {
                // It has hung there long enough.
                it.remove();
                letGo(player, s, now);
                continue;
            }

            s.hold.hold(s.stop);
        }
        // Dropping the empty inner map keeps SHOTS.get null for players with nothing caught, which
        // stopping() relies on.
        if (shots.isEmpty()) SHOTS.remove(player.getUUID());
    }

    /**
     * Carries the shot towards where it should stop, using ordinary motion, then holds it there.
     */
    private static void brake(ServerPlayer player, ServerLevel level, Shot s, int now) {
        Projectile p = s.hold.shot();
        Vec3 pos = p.position();
        double left = pos.distanceTo(s.stop);

        // Within 0.06 blocks counts as arrived. The shot is snapped onto the stop point, and a
        // second payload is sent that now carries both the start tick and the stop tick. The
        // shooter's reward is given here, once per shot.
        if (left < 0.06) {
            s.stoppedAt = now;
            s.hold.hold(s.stop);
            LimitlessFx.shotStopped(level, s.stop);
            send(player, new InfinityStopPayload(player.getId(), false, p.getId(), s.stop, s.from, s.started, now));
            reward(player, s.shooter);
            return;
        }

        Vec3 dir = s.stop.subtract(pos).normalize();
        // Ease out, but always move enough to actually get there.
        double speed = Math.max(0.05, left * 0.45);
        p.setDeltaMovement(dir.scale(Math.min(left, speed)));
        ShotHold.push(p);
    }

    /**
     * The memo lasts 80 ticks. It keeps every player's scan (candidate) off this entity id, and
     * stops this player's onImpact and onIncoming from treating it as a new hit. The hold is
     * dropped only when the shot is still in a server level.
     */
    private static void letGo(ServerPlayer player, Shot s, int now) {
        Projectile p = s.hold.shot();
        LET_GO.put(p.getId(), new Memo(player.getUUID(), now + 80));
        if (p.level() instanceof ServerLevel shotLevel) {
            s.hold.drop(shotLevel);
        }
    }

    /** Finds shots inside the catch range and stops them. */
    private static void scan(ServerPlayer player, ServerLevel level, int now) {
        // Catch radius around the player's bounding box, in blocks.
        double reach = 5.5;
        AABB box = player.getBoundingBox().inflate(reach);
        for (Projectile p : level.getEntitiesOfClass(Projectile.class, box,
                shot -> candidate(player, shot))) {
            double speed = p.getDeltaMovement().length();
            // Cheap distance check before tracing its course.
            if (p.position().distanceTo(player.position()) > reach + (2.0 * speed)) continue;
            // Must be on course to actually hit, not just passing nearby.
            Course course = course(player, p);
            if (course == null) continue;
            // Still too far along its path to stop yet. Skipped before payment, so this costs nothing
            // and retries next tick as it closes.
            if (course.along > 2.5 + speed) continue;
            // If the player cannot pay, the shot is left flying and is tried again on later ticks
            // while it stays a candidate.
            if (!pay(player, shotCost(player, p))) continue;

            Vec3 heading = p.getDeltaMovement().normalize();
            // from points back along the incoming heading; with alreadyThere false, the shot
            // brakes in advance() instead of stopping at once.
            catchShot(player, p, course.stop, heading.scale(-1), now, false);
        }
    }

    /**
     * Cheap filters run before any path is traced. Shots already held by this player, shots
     * released by anyone, this player's own shots and shots whose owner Harm.allowed rejects are
     * all skipped. A shot with no owner passes the owner checks.
     */
    private static boolean candidate(ServerPlayer player, Projectile p) {
        if (!p.isAlive() || p instanceof FishingHook) return false;
        if (stopping(player, p)) return false;
        if (LET_GO.containsKey(p.getId())) return false;
        Entity owner = p.getOwner();
        if (owner == player) return false;
        if (owner != null && !Harm.allowed(owner, player)) return false;
        // Barely moving means it is already stopped, or is not really flying.
        return p.getDeltaMovement().lengthSqr() >= 0.25 * 0.25 * 0.04;
    }

    /** Where a shot would stop, and how far along its path that point is. */
    private record Course(Vec3 stop, double along) {
    }

    /**
     * Walks the shot's path in 0.1-block steps. The stop point is the first step within 0.9 blocks, or the
     * contact distance if larger, of the player's body; the shot counts as on course only if the path also
     * comes within hitting distance.
     */
    @Nullable
    private static Course course(ServerPlayer player, Projectile p) {
        Vec3 pos = p.position();
        Vec3 v = p.getDeltaMovement();
        double speed = v.length();
        // speed is never zero here, because course() is only reached from scan() after candidate()
        // has rejected shots slower than 0.05.
        Vec3 dir = v.scale(1.0 / speed);
        // Traced length grows with speed: a shot at 2 blocks per tick is followed for 11.5 blocks.
        double length = 5.5 + (3.0 * speed);
        // Contact distance: half of each width plus 0.2. With widths of 0.6 and 0.5 it is 0.3 +
        // 0.25 + 0.2 = 0.75.
        double hit = (player.getBbWidth() * 0.5) + (p.getBbWidth() * 0.5) + 0.2;
        double stopDist = Math.max(0.9, hit);
        double bottom = player.getY() + 0.1;
        double top = player.getY() + player.getBbHeight() - 0.1;
        Vec3 stop = null;
        double along = 0.0;
        boolean onCourse = false;
        for (double t = 0.0; t <= length; t += 0.1) {
            Vec3 at = pos.add(dir.scale(t));
            double dx = at.x - player.getX();
            double dz = at.z - player.getZ();
            // Distance is measured to a vertical segment from 0.1 above the feet to 0.1 below the
            // head, so a point level with the body counts only its horizontal distance.
            double dy = at.y < bottom ? bottom - at.y : (at.y > top ? at.y - top : 0.0);
            double d = Math.sqrt((dx * dx) + (dz * dz) + (dy * dy));
            // Only the first step inside stopDist becomes the stop point; the walk then carries
            // on toward the contact distance.
            if (stop == null && d <= stopDist) {
                stop = at;
                along = t;
            }
            if (d <= hit) {
                onCourse = true;
                break;
            }
        }
        // A course needs both a stop point and contact within the traced length; otherwise the
        // shot is passed over this tick.
        return onCourse && stop != null ? new Course(stop, along) : null;
    }

    /**
     * Registers the shot under the player. alreadyThere true stops it on the spot and rewards the
     * shooter right away; false leaves it to brake. While the shot is braking, the payload carries
     * -1 as the stop tick.
     */
    private static void catchShot(ServerPlayer player, Projectile p, Vec3 stop, Vec3 from, int now,
                                  boolean alreadyThere) {
        // ShotHold is given the incoming heading, the reverse of from.
        ShotHold hold = new ShotHold(p, from.scale(-1));
        Entity shooter = HitKind.shooterOf(p);
        Shot s = new Shot(hold, stop, from, now, shooter);
        SHOTS.computeIfAbsent(player.getUUID(), k -> new HashMap<>()).put(p.getId(), s);
        if (alreadyThere) {
            // Already at the player, so it stops at once instead of braking.
            s.stoppedAt = now;
            hold.hold(stop);
            LimitlessFx.shotStopped(player.level(), stop);
            reward(player, shooter);
        }
        send(player, new InfinityStopPayload(player.getId(), false, p.getId(), stop, from, now,
                alreadyThere ? now : -1));
    }

    // ---- Being hit ----------------------------------------------------------------

    /**
     * Stops a projectile that is about to hit the player, if the player can pay for it.
     *
     * @return true when the shot was stopped rather than landing
     */
    public static boolean onImpact(ServerPlayer player, Projectile p) {
        if (!up(player)) return false;
        // A shot this player is holding, or released recently, reports as stopped, so it never
        // lands on the player who let it go.
        if (stopping(player, p)) return true;
        if (letGoBy(p, player)) return true;
        if (p instanceof FishingHook) return false;
        // The player's own shots are not stopped.
        Entity owner = p.getOwner();
        if (owner == player) return false;
        if (owner != null && !Harm.allowed(owner, player)) return false;

        // If payment fails, false lets the projectile hit as normal.
        if (!pay(player, shotCost(player, p))) return false;

        // The shot is already at the player, so catch it where it is this tick.
        Vec3 v = p.getDeltaMovement();
        // A near-motionless shot has no heading to reverse, so the direction toward its owner is
        // used instead.
        Vec3 from = v.lengthSqr() > 1.0e-6 ? v.normalize().scale(-1) : towardShooter(player, owner);
        catchShot(player, p, p.position(), from, (int) player.level().getGameTime(), true);
        return true;
    }

    /**
     * Stops incoming projectile and melee damage. Anything that bypasses invulnerability, sonic booms and
     * other kinds of damage get through.
     *
     * @return true when the hit was blocked
     */
    public static boolean onIncoming(ServerPlayer player, DamageSource source, float amount) {
        // Held or just-released projectiles are blocked for free, before any payment.
        if (!up(player)) return false;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (source.is(DamageTypes.SONIC_BOOM)) return false;

        Entity direct = source.getDirectEntity();
        if (direct != null) {
            if (stopping(player, direct)) return true;
            if (letGoBy(direct, player)) return true;
        }

        // The amount is scaled by PvpRules before it is classified, so wouldLand and hitCost both
        // see the scaled value.
        amount = PvpRules.scaled(player, source, amount);

        HitKind.Shape shape = HitKind.shape(source);
        // Projectile hits are recognised by HitKind shape or by the damage tag; body and fist
        // shapes go to melee; any other shape lands.
        if (shape == HitKind.Shape.PROJECTILE
                || source.is(DamageTypeTags.IS_PROJECTILE)) {
            return blockShot(player, source, direct, amount);
        }
        if (shape == HitKind.Shape.BODY
                || shape == HitKind.Shape.FIST) {
            return blockMelee(player, source, amount);
        }
        return false;
    }

    /** Stops a projectile hit in front of the player. */
    private static boolean blockShot(ServerPlayer player, DamageSource source, @Nullable Entity direct,
                                     float amount) {
        // The shooter comes from the direct entity first and falls back to the source's causing
        // entity.
        Entity shooter = direct != null ? HitKind.shooterOf(direct) : null;
        if (shooter == null) shooter = source.getEntity();
        if (shooter == player) return false;
        // Thorns is never blocked.
        if (source.is(DamageTypes.THORNS)) return false;
        if (shooter != null && !Harm.allowed(shooter, player)) return false;
        // Don't pay for a hit the invulnerability frames would absorb anyway.
        if (!wouldLand(player, source, amount)) return false;
        if (!pay(player, hitCost(player, source, amount))) return false;

        int now = (int) player.level().getGameTime();
        // A live projectile is caught where it is. With no live direct entity, only the effect is
        // shown, 0.9 blocks from the chest toward the shooter, and the payload's entity id is -1.
        if (direct instanceof Projectile p && p.isAlive()) {
            Vec3 v = p.getDeltaMovement();
            Vec3 from = v.lengthSqr() > 1.0e-6 ? v.normalize().scale(-1) : towardShooter(player, shooter);
            catchShot(player, p, p.position(), from, now, true);
        } else {
            Vec3 from = towardShooter(player, shooter);
            Vec3 stop = chest(player).add(from.scale(0.9));
            LimitlessFx.shotStopped(player.level(), stop);
            send(player, new InfinityStopPayload(player.getId(), false, -1, stop, from, now, now));
            reward(player, shooter);
        }
        return true;
    }

    /** Stops a melee blow from an attacker within reach. */
    private static boolean blockMelee(ServerPlayer player, DamageSource source, float amount) {
        // Needs a living attacker within reach; unattributed or distant body damage falls through
        // and lands.
        LivingEntity attacker = HitKind.responsible(player, source);
        if (attacker == null || !inMeleeReach(player, attacker)) return false;
        if (!wouldLand(player, source, amount) || !pay(player, hitCost(player, source, amount))) return false;

        Vec3 toward = attacker.position().subtract(player.position());
        Vec3 flat = new Vec3(toward.x, 0, toward.z);
        // When the attacker is straight above or below, the horizontal offset is zero, so the
        // player's flattened look direction is used.
        flat = flat.lengthSqr() < 1.0e-6 ? player.getLookAngle().multiply(1, 0, 1).normalize() : flat.normalize();
        showSwingStopped(player, flat);
        reward(player, attacker);
        return true;
    }

    /**
     * Shows a blow stopped just in front of the player's chest, on the side given by {@code flat}.
     */
    public static void showSwingStopped(ServerPlayer player, Vec3 flat) {
        // 0.55 blocks out from the chest point and 0.25 up, which is 1.45 blocks above the feet.
        // The payload is marked as melee, with entity id -1 and stop tick -1.
        Vec3 stop = chest(player).add(flat.scale(0.55)).add(0, 0.25, 0);
        int now = (int) player.level().getGameTime();
        LimitlessFx.meleeStopped(player.level(), stop);
        send(player, new InfinityStopPayload(player.getId(), true, -1, stop, flat, now, -1));
    }

    /**
     * Whether the attacker is close enough for a melee blow. The reach grows with the attacker's body
     * radius; a player attacker must also be within their own interaction range of the player's box.
     */
    private static boolean inMeleeReach(ServerPlayer player, LivingEntity attacker) {
        // Reach grows with the attacker's width: a 0.6-wide attacker gets 3.8 blocks.
        double reach = 3.5 + attacker.getBbWidth() * 0.5;
        if (!HitKind.inReach(player, attacker, reach)) return false;
        if (!(attacker instanceof Player p)) return true;
        // A player attacker is also measured from their own eyes to this player's box, with 0.5
        // blocks of slack over their interaction range.
        return AimUtil.reachToBox(player, p.getEyePosition())
                <= p.entityInteractionRange() + 0.5;
    }

    /**
     * Whether the hit gets past invulnerability frames. A stoppable blow must never eat the stamina for
     * a hit the frames were going to absorb anyway, so this replicates the engine's own check before
     * any resources are taken.
     */
    private static boolean wouldLand(ServerPlayer player, DamageSource source, float amount) {
        // The last damage taken is read through an accessor. With invulnerableTime at 15 and a
        // last hurt of 4, a non-bypassing hit of 3 returns false and a hit of 6 returns true.
        float lastHurt = ((LivingHurtCooldownAccessor) player).awakened$getLastHurt();
        return !(player.invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN))
                || !(amount <= lastHurt);
    }

    /**
     * The cost of a hit: the damage it would deal after armour, unless it bypasses armour, and never
     * less than 1.
     */
    private static float hitCost(ServerPlayer player, DamageSource source, float damage) {
        // Armour-bypassing damage costs its raw amount; the 1.0 floor means a hit reduced to 0.4
        // by armour still costs 1.
        float landed = source.is(DamageTypeTags.BYPASSES_ARMOR)
                ? damage
                : CombatRules.getDamageAfterAbsorb(player, damage, source, player.getArmorValue(),
                        (float) player.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        return Math.max(1.0f, landed * 1.0f);
    }

    /** What stopping the oncoming projectile costs, through the engine's own formula. */
    private static float shotCost(ServerPlayer player, Projectile p) {
        Entity owner = p.getOwner();
        if (p instanceof AbstractArrow arrow) {
            // Damage estimated from the arrow's speed.
            float damage = Mth.ceil(arrow.getDeltaMovement().length() * 2.0);
            // An arrow with no owner is named as its own source entity.
            return hitCost(player, player.damageSources().arrow(arrow, owner != null ? owner : arrow), damage);
        }
        return hitCost(player, player.damageSources().thrown(p, owner), 2.0f);
    }

    private static boolean pay(ServerPlayer player, float base) {
        PowerResource resource = PowerService.resource(player);
        // The base cost goes through StaminaSystem with BALANCE_KEY before the resource is
        // checked; on success it is spent and synced at once.
        float cost = StaminaSystem.effectiveCost(base, BALANCE_KEY);
        if (!resource.canAfford(player, cost)) {
            // The shot simply lands. The cue is rate-limited, because a spike of arrows must not become
            // dozens of sounds.
            long now = player.level().getGameTime();
            Long last = BROKE_CUE.get(player.getUUID());
            // Cues are at least 40 ticks apart: failed payments at ticks 100, 120 and 141 give
            // cues at 100 and 141 only.
            if (last == null || now - last >= 40) {
                BROKE_CUE.put(player.getUUID(), now);
                PowerService.feedback(player, 0);
            }
            return false;
        }
        resource.spend(player, cost);
        PowerService.sync(player);
        return true;
    }

    /** Only when the attacker chose this player. */
    private static void reward(ServerPlayer player, @Nullable Entity attacker) {
        // A mob counts only while it targets this player; any player attacker counts; other
        // entities and null give nothing.
        boolean attacking = attacker instanceof Mob mob ? mob.getTarget() == player : attacker instanceof Player;
        if (attacking) MasterySystem.award(player, MasteryReason.SURVIVAL, attacker);
    }

    // ---- Helpers ------------------------------------------------------------------

    private static Vec3 chest(ServerPlayer player) {
        return player.position().add(0, 1.2, 0);
    }

    /** Direction back toward whatever fired, or where the player faces when there is nothing to name. */
    private static Vec3 towardShooter(ServerPlayer player, @Nullable Entity shooter) {
        Vec3 d = shooter != null
                ? shooter.getEyePosition().subtract(chest(player))
                : player.getLookAngle();
        // If the shooter's eyes coincide with the chest point, or the look vector is zero, +Z is
        // used so callers always get a unit vector.
        return d.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : d.normalize();
    }

    private static boolean stopping(ServerPlayer player, Entity shot) {
        Map<Integer, Shot> shots = SHOTS.get(player.getUUID());
        return shots != null && shots.containsKey(shot.getId());
    }

    /**
     * Unlike candidate(), this honours only memos written by this player.
     */
    private static boolean letGoBy(Entity shot, ServerPlayer player) {
        Memo memo = LET_GO.get(shot.getId());
        return memo != null && memo.by.equals(player.getUUID());
    }
    private static void send(ServerPlayer player, InfinityStopPayload payload) {
        // Goes to this player and to every client tracking them.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
    }

    // ---- Release ------------------------------------------------------------------

    public static void releaseAll(ServerPlayer player) {
        // The whole inner map is taken out first, so nothing is left for advance() to walk; only
        // live shots get a memo and a drop.
        Map<Integer, Shot> shots = SHOTS.remove(player.getUUID());
        if (shots == null) return;
        int now = (int) player.level().getGameTime();
        for (Shot s : shots.values()) {
            if (s.hold.shot().isAlive()) letGo(player, s, now);
        }
    }

    /** Releases this player's shots and drops their state from the global tables. */
    public static void forget(ServerPlayer player) {
        releaseAll(player);
        BROKE_CUE.remove(player.getUUID());
        // This player's release memos are dropped too, so the shots they let go can be caught
        // again at once.
        LET_GO.values().removeIf(m -> m.by.equals(player.getUUID()));
    }

    /** Clears all shot state. */
    public static void forgetAll() {
        // Unlike forget, nothing goes through letGo; the tables are just emptied.
        SHOTS.clear();
        LET_GO.clear();
        BROKE_CUE.clear();
    }
}
