package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.TickFreeze;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.mixin.CreeperFuseAccessor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The server-side mark registry — the single owner of mark state. Each held
 * mark tracks its owner, displacement, time-lock and settle; the visible
 * state is published to the target's {@link AwakenedAttachments#BRAWLER_MARK}
 * attachment.
 *
 * <p>The lock is a tick freeze ({@link TickFreeze}); {@link #lockLeft} counts
 * the remaining lock ticks down while it holds. Mob hangs are driven by
 * {@link MarkHang}.
 */
public final class Marks {

    /** Per-target live mark. */
    private static final class Held {
        final LivingEntity target;
        UUID owner;
        Mark mark;
        Mark.Flavour flavour;
        long expiry;
        /** Remaining lock ticks — counts down while the lock is engaged. */
        int lockLeft;
        /** Whether the time-lock is currently engaged on {@link #target}. */
        boolean frozen;
        boolean prone;
        String createdBy;
        double launchHeight;
        /** A mob mark still falling — driven down each tick until it lands. */
        boolean settling;
        /** The settle's current downward speed — ramps up so the descent accelerates like a fall. */
        double driveSpeed;
        int settleTicks;
        /** A landing beat queued while the mark settles. */
        Consumer<ServerLevel> landingBeat;
        int age;

        Held(LivingEntity target) {
            this.target = target;
        }
    }

    /** Per-target ladder memory — survives mark removal. */
    private static final class Ledger {
        /**
         * Indexed by Mark ordinal, one slot per mark kind.
         */
        final int[] tier = new int[Mark.values().length];
        final long[] tierTick = new long[Mark.values().length];
        long lastTouch;
    }

    /**
     * A player's distinct A→B transition keys — the set size is the stack
     * count, so repeating a pair adds nothing.
     */
    private static final class Transitions {
        final Set<String> keys = new LinkedHashSet<>();
    }

    private static final Map<Integer, Held> HELD = new ConcurrentHashMap<>();
    private static final Map<Integer, Ledger> LEDGERS = new ConcurrentHashMap<>();
    private static final Map<UUID, Transitions> TRANSITIONS = new ConcurrentHashMap<>();
    /** Each player's most recently marked targets, newest first. */
    private static final Map<UUID, Deque<Integer>> RECENT = new ConcurrentHashMap<>();
    private static int lastTick = -1;

    private Marks() {}

    // --- apply ------------------------------------------------------------

    /** Apply a mark with no ability id (the basic attack). */
    public static int apply(ServerPlayer player, LivingEntity target, Mark mark, int baseTicks, Mark.Flavour flavour) {
        return apply(player, target, mark, baseTicks, flavour, null);
    }

    /**
     * Apply a mark. Extends the remaining duration, takes the new flavour,
     * never stacks; the owner becomes the marking player; displacement runs
     * once at apply; the ladder climbs one step.
     *
     * @param abilityId the ability drawing this mark (the transition ledger
     *        keys conversions on it); {@code null} for the basic attack.
     * @return the duration applied (ticks), 0 if nothing was marked.
     */
    public static int apply(ServerPlayer player, LivingEntity target, Mark mark, int baseTicks, Mark.Flavour flavour,
            String abilityId) {
        if (target == null || target == player || !target.isAlive() || target.isRemoved() || baseTicks <= 0) {
            return 0;
        }
        payLandingBeat(HELD.get(target.getId())); // a beat queued behind an earlier settle fires before the new mark
        if (!target.isAlive() || target.isRemoved()) {
            return 0; // the beat killed the target
        }
        long now = target.level().getGameTime();
        Ledger ledger = LEDGERS.computeIfAbsent(target.getId(), k -> new Ledger());
        // The tier is read before ladderTicks climbs it. Both the duration and the displacement
        // use the pre-climb tier.
        int tier = currentTier(ledger, mark, now);
        int ticks = ladderTicks(ledger, mark, tier, baseTicks, now);
        ledger.lastTouch = now;

        // The Held is reused across re-marks of the same entity id, keeping its frozen and prone
        // state.
        Held held = HELD.computeIfAbsent(target.getId(), k -> new Held(target));
        // Clearing frozen here lets engageLock freeze again below, since it returns early while
        // already frozen.
        unfreeze(held, false); // drop any active lock without zeroing motion
        BrawlerHitStop.clear(target); // a prior hit-stop must not unwind the new mark
        held.owner = player.getUUID();
        held.flavour = flavour == null ? Mark.Flavour.NONE : flavour;
        held.createdBy = abilityId;
        held.expiry = Math.max(held.expiry, now + ticks); // extend, never stack
        // age restarts for each application; it is the value handed to markTell.
        held.age = 0;
        Mark landed = displace(player, held, target, mark, tier);
        held.mark = landed;
        if (target instanceof ServerPlayer victim) {
            // A player target is never frozen: slowness stands in for the lock.
            held.lockLeft = 0;
            // Slowness at amplifier 1 for the full mark duration, with no particles and the icon
            // shown.
            victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, 1, false, false, true));
        } else {
            held.lockLeft = ticks;
            // An airborne target locks at its apex and a settling one at touchdown.
            if (landed != Mark.AIRBORNE && !held.settling) engageLock(held);
            BrawlerHitStop.moving(target, held.frozen ? 0 : 6);
            defuse(target); // a marked Creeper's fuse resets
            pose(held, landed == Mark.GROUNDED);
        }
        publish(held);
        remember(player, target);
        // A settling mark plays its landing FX at touchdown instead.
        if (!held.settling) {
            BrawlerFx.markLanded(player.level(), player, target, landed, held.flavour);
        }
        return ticks;
    }

    /**
     * Displace the target for the mark, scaled by tier. Mobs hang via
     * {@link MarkHang}; players get a single launch velocity. Returns the mark
     * that actually landed: an airborne mark with a ceiling within reach slams
     * into it and becomes grounded instead.
     */
    private static Mark displace(ServerPlayer player, Held held, LivingEntity target, Mark mark, int tier) {
        double scale = displacementScale(target);
        // Every non-player counts as a mob here, including LivingEntity types that aren't Mob.
        boolean mob = !(target instanceof Player);
        held.launchHeight = 0;
        held.settling = false;
        held.settleTicks = 0;
        held.driveSpeed = 0;
        // apply has already paid any queued beat before calling here, so only beats from other
        // callers are dropped.
        held.landingBeat = null; // a fresh mark voids any beat still queued
        switch (mark) {
            case AIRBORNE -> {
                // The tier is clamped to the last entry, so tiers past the table reuse the top
                // height.
                double height = BrawlerTuning.HANG_HEIGHT[Math.min(tier, BrawlerTuning.HANG_HEIGHT.length - 1)] * scale;
                // A ceiling within reach slams the target and turns the lift into a grounded mark.
                if (MarkHang.ceilingWithin(target, height + 0.5)) {
                    if (target.level() instanceof ServerLevel level) BrawlerFx.ceilingSlam(level, target);
                    // The recursive call resets the settle fields again and leaves launchHeight at
                    // 0, so launchHeight() reports 0 for a ceiling-slammed mark.
                    return displace(player, held, target, Mark.GROUNDED, tier);
                }
                held.launchHeight = height;
                if (mob) {
                    MarkHang.launch(player, target, height);
                } else {
                    // Players launch slightly along the look direction, with the
                    // fall distance reset so the landing isn't read as a fall.
                    Vec3 look = player.getLookAngle();
                    Harm.setMotion(player, target, look.x * 0.15, BrawlerTuning.launchSpeedFor(height), look.z * 0.15);
                    target.resetFallDistance();
                }
                return Mark.AIRBORNE;
            }
            case GROUNDED -> {
                MarkHang.end(target);
                // Already on the ground: a small drop. Mid-air: driven down hard,
                // and a mob keeps settling each tick until it lands.
                boolean down = target.onGround();
                double speed = (down ? 0.2 : 1.2) * scale;
                Harm.setMotion(player, target, 0, -speed, 0);
                target.resetFallDistance();
                // Only mobs settle. A player gets the single downward velocity and nothing more.
                held.settling = mob && !down;
                held.driveSpeed = speed;
                return Mark.GROUNDED;
            }
            default -> {
                MarkHang.end(target);
                Harm.setMotion(player, target, 0, 0, 0);
                // A pin leaves driveSpeed at 0, so its settle starts from rest.
                held.settling = mob && !target.onGround(); // a mid-air pin settles onto the ground
                return Mark.PINNED;
            }
        }
    }

    /** Displacement scale — unliftable targets move a fraction. */
    public static double displacementScale(LivingEntity target) {
        return BrawlerTargets.unliftable(target) ? 0.35 : 1.0;
    }

    // --- tick -------------------------------------------------------------

    /**
     * Advance a settling mark one tick: an accelerating descent until the
     * target lands or the 40-tick budget runs out. Returns true when the
     * settle is done.
     */
    private static boolean settle(Held held) {
        LivingEntity target = held.target;
        // Riding counts as landed, so a passenger is never driven down.
        if (target.onGround() || target.isPassenger()) return true;
        held.settleTicks++;
        // Example: from a mid-air grounded drive of 1.2 the speed goes 1.34, 1.48, then holds at
        // 1.6. A pin starts from 0 and ramps 0.14, 0.28 and so on.
        double speed = Math.min(1.6, held.driveSpeed + 0.14);
        held.driveSpeed = speed;
        Vec3 v = target.getDeltaMovement();
        target.setDeltaMovement(v.x, -speed, v.z);
        // hurtMarked flags the new velocity for sending to clients.
        target.hurtMarked = true;
        target.resetFallDistance();
        // A frozen target doesn't apply its own velocity, so move it directly.
        if (TickFreeze.isFrozen(target)) {
            // The move is applied directly because a frozen target doesn't apply its own velocity.
            target.move(MoverType.SELF, new Vec3(0, -speed, 0));
            target.resetFallDistance();
        }
        BrawlerHitStop.moving(target, 2);
        // A settle that hasn't landed after 40 ticks still counts as done. Touchdown then locks
        // the target wherever it is.
        return target.onGround() || held.settleTicks >= 40;
    }

    /** The settle has landed — stop the body, engage the lock, play the landing FX and any queued beat. */
    private static void touchdown(Held held, ServerPlayer owner) {
        held.settling = false;
        BrawlerHitStop.moving(held.target, 0);
        engageLock(held);
        pose(held, held.mark == Mark.GROUNDED);
        if (held.target.level() instanceof ServerLevel level) {
            BrawlerFx.markLanded(level, owner, held.target, held.mark, held.flavour);
        }
        payLandingBeat(held);
    }

    /** Fire the queued landing beat, if any. */
    private static void payLandingBeat(Held held) {
        if (held == null || held.landingBeat == null) return;
        // The beat is cleared before it runs, so a beat that re-enters apply (which pays any
        // queued beat first) cannot fire a second time.
        java.util.function.Consumer<ServerLevel> beat = held.landingBeat;
        held.landingBeat = null;
        // Outside a ServerLevel the beat is discarded rather than kept queued.
        if (held.target.level() instanceof ServerLevel level) beat.accept(level);
    }

    /** Freeze a non-player target once, if lock ticks remain. */
    private static void engageLock(Held held) {
        // Players are never frozen, and the frozen check makes repeated calls harmless.
        if (held.frozen || held.lockLeft <= 0 || held.target instanceof Player) return;
        TickFreeze.freeze(held.target);
        held.frozen = true;
        // Stop the body at the lock.
        held.target.setDeltaMovement(Vec3.ZERO);
        held.target.hurtMarked = true;
    }

    /** The lock has run out — unfreeze and settle the body. */
    private static void releaseLock(Held held) {
        unfreeze(held, true);
        held.lockLeft = 0;
    }

    /** Release our freeze (idempotent), zeroing motion when settling a living target. */
    private static void unfreeze(Held held, boolean settle) {
        if (!held.frozen) return;
        TickFreeze.release(held.target);
        held.frozen = false;
        // A dead target keeps its motion when unfrozen.
        if (settle && held.target.isAlive()) {
            held.target.setDeltaMovement(Vec3.ZERO);
            held.target.hurtMarked = true;
        }
    }

    /** Reset a marked Creeper's fuse. */
    private static void defuse(LivingEntity target) {
        if (target instanceof Creeper creeper) {
            creeper.setSwellDir(-1);
            if (creeper instanceof CreeperFuseAccessor fuse) {
                // Both current and previous swell are zeroed, so the fuse restarts from nothing.
                fuse.awakened$setSwell(0);
                fuse.awakened$setOldSwell(0);
            }
        }
    }

    /** Pin posture: prone (swimming pose) for grounded marks, otherwise stand a prone mob back up. */
    private static void pose(Held held, boolean prone) {
        // Only Mob targets change pose. prone records that this class set the pose, so standing up
        // undoes only its own posing.
        if (!(held.target instanceof Mob mob)) return;
        if (prone) {
            mob.setPose(Pose.SWIMMING);
            held.prone = true;
        } else if (held.prone) {
            mob.setPose(Pose.STANDING);
            held.prone = false;
        }
    }

    // --- ladder -----------------------------------------------------------

    /** Effective tier now — decays one step per 60 ticks since the last climb. */
    private static int currentTier(Ledger ledger, Mark mark, long now) {
        int idx = mark.ordinal();
        long since = now - ledger.tierTick[idx];
        // Example: tier 3 last climbed 130 ticks ago recovers 130 / 60 = 2 steps, giving tier 1.
        // Below 60 ticks nothing is recovered.
        int recovered = (int) Math.max(0, since / 60L);
        return Math.max(0, ledger.tier[idx] - recovered);
    }

    /** Scale this application by the tier and climb one step. */
    private static int ladderTicks(Ledger ledger, Mark mark, int tier, int baseTicks, long now) {
        int idx = mark.ordinal();
        float mult = BrawlerTuning.MARK_LADDER[Math.min(tier, BrawlerTuning.MARK_LADDER.length - 1)];
        // The climb stops at the last ladder index, and each climb restarts the decay clock for
        // this mark only.
        ledger.tier[idx] = Math.min(BrawlerTuning.MARK_LADDER.length - 1, tier + 1);
        ledger.tierTick[idx] = now;
        // Example: if baseTicks is 20 and the multiplier is 0.5, the result is 10. Any result
        // under 5 is raised to 5, so a mark always lasts at least 5 ticks.
        return Math.max(5, Math.round(baseTicks * mult));
    }

    /** Keep the ledger from being pruned while the lock holds. */
    private static void touchLedger(LivingEntity target) {
        Ledger ledger = LEDGERS.get(target.getId());
        if (ledger == null) return;
        ledger.lastTouch = target.level().getGameTime();
    }

    // --- queries ------------------------------------------------------------

    /** Remaining lock ticks, 0 if unmarked. */
    public static int lockLeft(LivingEntity target) {
        Held held = target == null ? null : HELD.get(target.getId());
        return held == null ? 0 : held.lockLeft;
    }

    /** The current ladder tier for this mark on this target. */
    public static int ladderTier(LivingEntity target, Mark mark) {
        Ledger ledger = target == null ? null : LEDGERS.get(target.getId());
        return ledger == null ? 0 : currentTier(ledger, mark, target.level().getGameTime());
    }

    /** The target's live mark, or null. */
    public static Mark current(LivingEntity target) {
        Held held = target == null ? null : HELD.get(target.getId());
        return held == null ? null : held.mark;
    }

    /** The live flavour, defaulting to NONE. */
    public static Mark.Flavour flavour(LivingEntity target) {
        Held held = target == null ? null : HELD.get(target.getId());
        return held == null || held.flavour == null ? Mark.Flavour.NONE : held.flavour;
    }

    /** The height the current hang launched at; 0 if not airborne. */
    public static double launchHeight(LivingEntity target) {
        Held held = target == null ? null : HELD.get(target.getId());
        return held != null && held.mark == Mark.AIRBORNE ? held.launchHeight : 0;
    }

    /** The ability that drew the live mark, or null. */
    public static String createdBy(LivingEntity target) {
        Held held = target == null ? null : HELD.get(target.getId());
        return held == null ? null : held.createdBy;
    }

    /** Whether the lock is currently engaged. */
    public static boolean locked(LivingEntity target) {
        Held held = target == null ? null : HELD.get(target.getId());
        return held != null && held.frozen;
    }

    /** Whether a mark is still settling onto the ground. */
    public static boolean settling(LivingEntity target) {
        Held held = target == null ? null : HELD.get(target.getId());
        return held != null && held.settling;
    }

    /**
     * Queue a landing beat for when this target's settling mark lands;
     * without a settle in flight it plays immediately. One beat per landing —
     * a later call replaces an earlier queued beat.
     */
    public static void atLanding(LivingEntity target, Consumer<ServerLevel> beat) {
        if (target == null || beat == null) return;
        Held held = HELD.get(target.getId());
        if (held != null && held.settling) held.landingBeat = beat;
        else if (target.level() instanceof ServerLevel level) beat.accept(level);
    }

    /** Whether any mark is held. */
    public static boolean marked(LivingEntity target) {
        return target != null && HELD.containsKey(target.getId());
    }

    /** Whether this target bears an airborne mark or is simply off the ground and not riding. */
    public static boolean airborne(LivingEntity target) {
        // && binds tighter than ||, so any airborne mark counts even when the target is riding.
        return target != null && (current(target) == Mark.AIRBORNE || !target.onGround() && !target.isPassenger());
    }

    /** The live mark's shape, else AIRBORNE if the target is mid-air, else null. */
    public static Mark shapeFor(LivingEntity target) {
        Mark mark = current(target);
        return mark != null ? mark : airborne(target) ? Mark.AIRBORNE : null;
    }

    /** Whether an airborne mark sits within the radius of the player, in the same level. */
    public static boolean airborneNear(ServerPlayer player, double radius) {
        double radiusSqr = radius * radius;
        // This scans every held mark, whatever its level or owner.
        for (Held held : HELD.values()) {
            if (held.mark != Mark.AIRBORNE) continue;
            LivingEntity target = held.target;
            if (target.level() == player.level() && target.distanceToSqr(player) <= radiusSqr) return true;
        }
        return false;
    }

    /** The player's recently marked targets that are still alive and in the world. */
    public static List<LivingEntity> recent(ServerPlayer player) {
        Deque<Integer> ids = RECENT.get(player.getUUID());
        if (ids == null || ids.isEmpty()) return List.of();
        List<LivingEntity> bodies = new ArrayList<>(ids.size());
        for (Integer id : ids) {
            // Ids resolve only in the player's current level. Targets elsewhere or dead are left
            // out, and the stored list is not pruned.
            if (player.level().getEntity(id) instanceof LivingEntity body && body.isAlive() && !body.isRemoved()) bodies.add(body);
        }
        return bodies;
    }

    // --- transitions ------------------------------------------------------

    /**
     * Bank an A→B transition when a different ability marks a target that
     * already bears a mark. Re-banking a known pair adds nothing to the count.
     *
     * @return whether a transition was consumed.
     */
    public static boolean consumeTransition(ServerPlayer player, LivingEntity target, String abilityId) {
        Held held = target == null ? null : HELD.get(target.getId());
        if (held == null || held.mark == null || held.createdBy == null || abilityId == null
                || abilityId.equals(held.createdBy)) return false;
        if (!BrawlerTargets.countsForCombo(player, target)) return false;
        Transitions transitions = TRANSITIONS.computeIfAbsent(player.getUUID(), k -> new Transitions());
        // Keys are ordered "created>ability", so A>B and B>A bank separately while a repeated pair
        // is absorbed by the set.
        transitions.keys.add(held.createdBy + ">" + abilityId);
        return true;
    }

    /** Distinct transitions banked, capped at 5. */
    public static int transitions(ServerPlayer player) {
        Transitions transitions = TRANSITIONS.get(player.getUUID());
        // The count is capped at 5 here, while transitionsConverted returns the raw size.
        return transitions == null ? 0 : Math.min(5, transitions.keys.size());
    }

    /** Distinct transitions banked, uncapped. */
    public static int transitionsConverted(ServerPlayer player) {
        Transitions transitions = TRANSITIONS.get(player.getUUID());
        return transitions == null ? 0 : transitions.keys.size();
    }

    /** Reset the player's banked transitions. */
    public static void clearTransitions(ServerPlayer player) {
        TRANSITIONS.remove(player.getUUID());
    }

    // --- lifecycle --------------------------------------------------------

    /** Remove the target's mark: lift the lock, settle, restore the body. */
    public static void release(LivingEntity target) {
        BrawlerHitStop.clear(target);
        Held held = target == null ? null : HELD.remove(target.getId());
        if (held != null) {
            // The beat is paid before letGo, which would otherwise discard it.
            payLandingBeat(held); // a mark removed mid-settle still lands its beat
            letGo(held, held.target.isAlive());
        }
    }

    // --- tick -------------------------------------------------------------

    /**
     * Drive every mark once per server tick: drop marks whose target died or
     * whose owner is offline or in another level, step airborne hangs,
     * settles, lock countdowns and expiry, and show the owners' tells every
     * other tick.
     */
    public static void tickAll(MinecraftServer server) {
        int now = server.getTickCount();
        // A second call within the same server tick returns early, so marks never advance twice
        // per tick. The first call after a reset always runs because lastTick starts at -1.
        if (now == lastTick) return;
        lastTick = now;
        boolean tellTick = now % 2 == 0;
        // One tell set per owner, built lazily on tell ticks.
        Map<UUID, Set<Integer>> tellSets = tellTick ? new HashMap<>() : null;
        Iterator<Map.Entry<Integer, Held>> it = HELD.entrySet().iterator();
        while (it.hasNext()) {
            Held held = it.next().getValue();
            LivingEntity target = held.target;
            // A dead or removed target is let go without zeroing its motion.
            if (!target.isAlive() || target.isRemoved()) {
                it.remove();
                letGo(held, false);
                continue;
            }
            ServerPlayer owner = server.getPlayerList().getPlayer(held.owner);
            // The mark is dropped if the owner is offline or in another level.
            if (owner == null || owner.level() != target.level()) {
                it.remove();
                letGo(held, true);
                continue;
            }
            held.age++;

            // Only mob hangs are stepped. A player launched airborne flies on its own velocity
            // until expiry.
            if (held.mark == Mark.AIRBORNE && !(target instanceof Player)) {
                if (!flight(held, owner)) {
                    it.remove();
                    letGo(held, true);
                    continue;
                }
            }
            // Touchdown engages the lock, so the countdown just below takes its first tick in the
            // same pass.
            if (held.settling && settle(held)) {
                touchdown(held, owner);
            }
            // The lock counts down only while frozen, but expiry was fixed at apply time. A hang
            // that reaches its apex late, or a settle that lands late, therefore keeps its lock
            // only until expiry releases the mark.
            if (held.frozen) {
                // Touching the ledger each locked tick keeps its ladder from being pruned
                // mid-lock.
                touchLedger(target);
                if (--held.lockLeft <= 0) releaseLock(held);
            }
            // Expiry never interrupts a settle.
            if (target.level().getGameTime() >= held.expiry && !held.settling) {
                it.remove();
                letGo(held, true);
                continue;
            }

            if (tellTick && target.level() instanceof ServerLevel level) {
                // Each owner's tell set is computed once per tell tick and shared by all of that
                // owner's marks.
                Set<Integer> telling = tellSets.computeIfAbsent(held.owner, k -> tellSet(owner));
                if (telling.contains(target.getId())) {
                    // The swimming pose is reapplied on tell ticks, but only for targets in the
                    // tell set.
                    if (held.prone) pose(held, true);
                    BrawlerFx.markTell(level, target, held.mark, held.flavour, held.age);
                }
            }
        }
        MarkHang.sweep(server);
        // Ledgers are pruned every 40 server ticks, measured against overworld game time.
        if (now % 40 == 0) pruneLedgers(server.overworld().getGameTime());
    }

    /**
     * One hang step: lock at the apex, turn into a grounded mark on hitting a
     * ceiling, bounce FX. Returns false once the hang has landed.
     */
    private static boolean flight(Held held, ServerPlayer owner) {
        switch (MarkHang.step(held.target)) {
            case APEX -> engageLock(held);
            case CEILING -> {
                if (held.target.level() instanceof ServerLevel level) BrawlerFx.ceilingSlam(level, held.target);
                // Regrounding after a ceiling hit always uses tier 0, whatever tier launched the
                // hang.
                held.mark = displace(owner, held, held.target, Mark.GROUNDED, 0);
                pose(held, true);
                BrawlerHitStop.moving(held.target, 6);
                if (!held.settling) engageLock(held); // a settling target locks at touchdown
                publish(held);
            }
            case BOUNCE -> {
                if (held.target.level() instanceof ServerLevel level) BrawlerFx.markBounce(level, held.target);
            }
            case LANDED -> { return false; }
            default -> { }
        }
        return true;
    }

    /** The marks this owner's tells show on: the aimed marked target plus recent ones, up to three. */
    private static Set<Integer> tellSet(ServerPlayer owner) {
        Set<Integer> set = new HashSet<>();
        var aimed = AimUtil.aimedLivingSoft(owner, 16.0, 30.0, e -> e != owner && marked(e));
        if (aimed != null) set.add(aimed.getId());
        Deque<Integer> recent = RECENT.get(owner.getUUID());
        // The aimed target may already be among the recent ids. Either way the set never exceeds
        // three.
        if (recent != null) for (Integer id : recent) {
            if (set.size() >= 3) break;
            set.add(id);
        }
        return set;
    }

    /** Push a target onto the player's recent list — newest first, at most two. */
    private static void remember(ServerPlayer player, LivingEntity target) {
        Deque<Integer> recent = RECENT.computeIfAbsent(player.getUUID(), k -> new ArrayDeque<>());
        // Removing an existing entry first moves a re-marked target to the front instead of
        // listing it twice.
        recent.remove(Integer.valueOf(target.getId()));
        recent.addFirst(target.getId());
        while (recent.size() > 2) recent.removeLast();
    }

    /** Lift the mark and clear every trace: the lock, the hang, the pose, the attachment. */
    private static void letGo(Held held, boolean alive) {
        LivingEntity target = held.target;
        unfreeze(held, alive);
        // A beat still queued at this point is discarded; only release pays it beforehand.
        held.settling = false;
        held.landingBeat = null;
        MarkHang.end(target);
        if (held.prone && target instanceof Mob mob) {
            mob.setPose(Pose.STANDING);
            held.prone = false;
        }
        // This publishes MarkState.NONE. Removing the entry from HELD is left to the caller.
        held.mark = null;
        publish(held);
    }

    /** Replicate the visual mark; only write the attachment when the snapshot actually changes. */
    private static void publish(Held held) {
        MarkState next = held.mark == null
                ? MarkState.NONE
                : MarkState.of(held.mark, held.flavour == null ? Mark.Flavour.NONE : held.flavour, held.expiry);
        if (!next.equals(held.target.getData(AwakenedAttachments.BRAWLER_MARK))) {
            held.target.setData(AwakenedAttachments.BRAWLER_MARK, next);
        }
    }

    /** Forget ledgers untouched for over 240 ticks whose target holds no mark. */
    private static void pruneLedgers(long gameTime) {
        // A ledger survives while its target is marked, however old its last touch.
        LEDGERS.entrySet().removeIf(e -> gameTime - e.getValue().lastTouch > 240L
                && !HELD.containsKey(e.getKey()));
    }

    // --- teardown ---------------------------------------------------------

    /** Drop every mark this player owns or bears, plus their transitions and recent list. */
    public static void clearPlayer(ServerPlayer player) {
        UUID id = player.getUUID();
        List<Integer> mine = new ArrayList<>();
        for (var e : HELD.entrySet()) {
            Held held = e.getValue();
            // Marks the player bears count as well as marks the player owns.
            if (id.equals(held.owner) || held.target == player) mine.add(e.getKey());
        }
        for (Integer key : mine) {
            Held h = HELD.remove(key);
            if (h != null) letGo(h, h.target.isAlive());
        }
        TRANSITIONS.remove(id);
        RECENT.remove(id);
    }

    /** Full-state teardown. */
    public static void clearAll() {
        // Every mark is let go before the map is cleared, so locks, hangs, poses and attachments
        // are undone.
        for (Held held : HELD.values()) letGo(held, held.target.isAlive());
        HELD.clear();
        LEDGERS.clear();
        TRANSITIONS.clear();
        RECENT.clear();
        MarkHang.clearAll();
        // Resetting lastTick lets the next tickAll run even at the same tick count.
        lastTick = -1;
    }
}
