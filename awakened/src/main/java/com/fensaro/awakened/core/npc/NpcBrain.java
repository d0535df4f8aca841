/*
 * Runs one caster's combat AI on the server, driven by tick once per game tick. Each tick works
 * down a fixed ladder. First it checks the target, then handles a sealed caster, then lets a
 * committed move own the tick. After that come the roam and notice phases, the projectile
 * sidestep, any running move, hazards and disengaging. Last come a think every THINK_INTERVAL
 * ticks, the hunt for a lost target, and band footwork. A think either picks a move directly, when
 * there are no tactics, or steps the current tactic through plan. Cooldowns, the running move,
 * recent moves and tactics (used for repeat discounts) and the target's position history all live
 * on this instance, and context packs them into the NpcContext that moves and tactics read.
 */
package com.fensaro.awakened.core.npc;

import com.fensaro.awakened.core.AbilityGate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * An NPC's combat brain: moves and tactics are scored every think, with skill-based noise on the
 * scores, and footwork keeps the caster in its band between casts.
 */
public final class NpcBrain {
    /**
     * Thinks happen at most once per this many ticks; tick and disengage both use the same thinkAt
     * timer.
     */
    public static final int THINK_INTERVAL = 4;
    /** Below this score nothing is picked. */
    private static final float SCORE_FLOOR = 0.15F;
    /**
     * Out-of-range moves lose score in proportion to travel. For example, needing 7 blocks to
     * reach a move's band gives 1 - 7/14 = 0.5, and 14 or more blocks gives the floor of 0.1.
     */
    private static final double TRAVEL_DISCOUNT_RANGE = 14.0;
    private static final double TRAVEL_DISCOUNT_FLOOR = 0.1;
    /**
     * Used for both moves in pick and tactics in chooseTactic. Only one factor applies: 0.35 if
     * the last two picks were already this one, otherwise 0.7.
     */
    private static final float REPEAT_ONCE = 0.7F;         // second use back to back
    private static final float REPEAT_TWICE = 0.35F;       // third use back to back
    // Discount for a tactic that opens with the move just used.
    private static final float SAME_MOVE = 0.8F;
    /**
     * Applied instead of SAME_MOVE when the last two moves were the same move.
     */
    private static final float SAME_MOVE_TWICE = 0.6F;
    /**
     * The history array holds one more slot than this, so velocity is averaged over up to five
     * tick-to-tick steps.
     */
    private static final int VELOCITY_WINDOW = 5;          // history depth for target velocity
    /**
     * track compares target positions 20 ticks apart, and the gain is measured along the
     * caster-to-target direction.
     */
    private static final int FLEE_WINDOW = 20;             // ticks between flee samples
    private static final double FLEE_GAIN = 2.5;           // blocks gained away within that window = fleeing
    /**
     * Both feed track. Staying within 4 blocks for 40 ticks in a row sets hugging, and stepping
     * out resets the count.
     */
    private static final double HUG_RADIUS = 4.0;          // point-blank
    private static final int HUG_TRIGGER_TICKS = 40;       // rooted in the hug this long = hugged
    /**
     * tick drops the target once the gap since lastSeenTick is more than this.
     */
    static final int FORGET_TICKS = 600;              // unseen this long: the contact was lost
    private static final int HUNT_DELAY = 20;              // unseen this long before moving to look
    /**
     * The hunt destination is chosen again at least this often.
     */
    private static final int HUNT_REPLAN = 60;
    private static final double HUNT_ARRIVE = 2.5;         // blocks: the spot is checked
    private static final double HUNT_SEARCH_MIN = 4.0;     // blocks: least search distance around the last seen spot
    private static final int HUNT_SEARCH_RADIUS = 10;      // blocks: greatest search distance around the last seen spot
    /**
     * If navigation finishes at least this many ticks after the last hunt plan, the hunt counts as
     * stalled and plans again at once.
     */
    private static final int HUNT_STALL = 10;
    private static final double HUNT_PACE = 0.9;
    /**
     * With CORNERED_PROGRESS: 40 ticks of REPOSITION during which the distance never moved 1 block
     * from the mark makes cornered true, which lifts the range check in startable.
     */
    private static final int CORNERED_TICKS = 40;          // out of band this long = cornered
    private static final double CORNERED_PROGRESS = 1.0;   // ...and gaining under this much ground
    /**
     * While idle, the attacker scan runs only on ticks divisible by 20.
     */
    private static final int RETARGET_INTERVAL = 20;
    private static final int SWITCH_WINDOW = 60;           // retarget inside this halves notice
    /**
     * Raw move or tactic scores at or above this count as urgent. Only urgent choices may start
     * while cooling, as reflexes in plan, or as answers while disengaged.
     */
    private static final float URGENT_SCORE = 2.0F;
    /**
     * Venting starts at strain 1.0 and ends only below 0.72, so strain hovering near 1.0 does not
     * toggle it every tick.
     */
    private static final float VENT_RECOVER = 0.72F;
    /**
     * While cooling, both band edges move 2 blocks further out, whatever the footing.
     */
    private static final double COOL_OUT = 2.0;
    /**
     * PRESS band example: with preferred 6 to 10 the band becomes max(4, 6 - 3) = 4 to 6 + 2 = 8.
     */
    private static final double PRESS_IN = 3.0;
    private static final double PRESS_BAND = 2.0;
    private static final double PRESS_FLOOR = 4.0;
    /**
     * KITE band example: with preferred 6 to 10 the band becomes 10 - 3 = 7 to 10 + 3 = 13, walked
     * at RETREAT_PACE.
     */
    private static final double KITE_BAND = 3.0;
    private static final double KITE_OUT = 3.0;
    /**
     * Disengage needs health below 0.3 and also 0.1 below the health at the last disengage or
     * stand. With the mark starting at 1.1 the first needs only below 0.3; after one at 0.25 the
     * next needs below 0.15.
     */
    private static final float DISENGAGE_HEALTH = 0.3F;
    private static final float DISENGAGE_AGAIN_DROP = 0.1F;
    // Out of stamina: the brain cools until stamina recovers past DRY_RECOVER.
    private static final float DRY_STAMINA = 0.12F;
    /**
     * Stamina under 0.12 starts cooling for lack of stamina, and cooling then holds until stamina
     * reaches 0.3.
     */
    private static final float DRY_RECOVER = 0.3F;
    // A target at or below this health is finishable: the caster does not break away from it.
    private static final float FINISH_HEALTH = 0.3F;
    /**
     * Disengage ends once stamina is at least 0.5 and strain under 0.6, and also either health
     * reaches 0.45 or DISENGAGE_MAX_TICKS have passed.
     */
    private static final float RECOVER_STAMINA = 0.5F;
    private static final float RECOVER_STRAIN = 0.6F;
    private static final float RECOVER_HEALTH = 0.45F;
    private static final int DISENGAGE_MAX_TICKS = 120;     // rested this long ends it even at low health
    // Inside this range a disengage first tries a mobility move to flee.
    private static final double AIR_FLEE_RANGE = 14.0;
    /**
     * The flee point is chosen again after this many ticks, or sooner once the caster is within 2
     * blocks of it.
     */
    private static final int FLEE_REPLAN_TICKS = 60;
    /**
     * Resting while disengaged needs the target out of sight and at least this far away. Healing
     * starts after 40 unseen ticks and comes on ticks divisible by 40.
     */
    private static final double REST_DISTANCE = 10.0;
    private static final int REST_UNSEEN_TICKS = 40;
    private static final int REST_HEAL_INTERVAL = 40;
    private static final float REST_HEAL = 1.0F;           // half a heart every two seconds
    /**
     * While wet, dry land within 12 blocks is searched again every 20 ticks.
     */
    private static final int WATER_REPATH = 20;
    private static final int WATER_REACH = 12;             // dry-land search radius
    private static final double WATER_PACE = 1.25;
    /**
     * Pace for backing away from the target while the caster is sealed.
     */
    private static final double SCARED_PACE = 1.3;
    /**
     * A hazard step holds off the rest of the ladder for 15 ticks.
     */
    private static final int HAZARD_STEP_TICKS = 15;
    private static final double HAZARD_PACE = 1.2;
    private static final double FIGHT_PACE = 1.0;
    private static final double RETREAT_PACE = 1.15;

    /** Watcher for brain events and timings; null when nobody watches. */
    @Nullable
    private static volatile NpcObserver observer;

    /**
     * ROAM means no target. NOTICE is the pause after a new target. ENGAGE means in band or
     * casting. REPOSITION covers walking, hunting, out of band, or sealed. DISENGAGE is breaking
     * away to recover.
     */
    public enum State {
        ROAM,
        NOTICE,
        ENGAGE,
        REPOSITION,
        DISENGAGE
    }

    /**
     * Sets the watcher for all brains at once; null turns watching off.
     */
    public static void observe(@Nullable NpcObserver watching) {
        observer = watching;
    }

    @Nullable
    static NpcObserver observer() {
        return observer;
    }

    // Own state: cooldowns and commitment live here, per caster.
    private final PoweredNpc npc;
    private final List<NpcMove> moves;
    private final List<NpcTactic> tactics;
    private final NpcFootwork footwork;
    private final ProjectileDodge dodge;
    private final NpcRead read = new NpcRead();
    /**
     * Tick at which each move comes off cooldown; a missing entry reads as 0, so the move is
     * ready.
     */
    private final Map<NpcMove, Integer> readyAt = new HashMap<>();
    /**
     * Same rule as readyAt, but for tactics; the entry is set when the tactic is chosen, not when
     * it ends.
     */
    private final Map<NpcTactic, Integer> tacticReadyAt = new HashMap<>();
    @Nullable
    private NpcTactic tactic;
    @Nullable
    private NpcTactic lastTactic;
    @Nullable
    private NpcTactic tacticBeforeLast;
    /**
     * plan resets this to JUKE whenever there is no tactic or one finishes.
     */
    private NpcFooting footing = NpcFooting.JUKE;
    /** Where the current tactic step wants to walk. */
    @Nullable
    private Vec3 walkDest;
    /** Winded or venting: only urgent moves may start. */
    private boolean cooling;
    /** The current tactic was picked with an urgent score, so it keeps working while cooling. */
    private boolean tacticUrgent;
    private State state = State.ROAM;
    @Nullable
    private LivingEntity trackedTarget;
    /**
     * Ticks bounding the notice pause. While noticeQuiet is set, the kit's notice hooks are
     * skipped.
     */
    private int noticeUntil;
    private int noticeStart;
    private boolean noticeQuiet;
    private int thinkAt;
    @Nullable
    private NpcMove running;
    /** The move footwork is walking into range for. */
    @Nullable
    private NpcMove intent;
    @Nullable
    private NpcMove lastMove;
    @Nullable
    private NpcMove moveBeforeLast;
    /**
     * Start tick of the running move, used only for the length given in the move_stop event.
     */
    private int startedAt;
    private boolean venting;
    /** The target is moving away from the caster. */
    private boolean fleeing;
    /** The target has stayed at point blank for a while. */
    private boolean hugging;
    /**
     * Integer.MIN_VALUE marks "not within HUG_RADIUS".
     */
    private int hugSince = Integer.MIN_VALUE;
    private int disengagedAt;
    /**
     * Health at the last disengage or stand; see DISENGAGE_AGAIN_DROP.
     */
    private float retreatHealthMark = 1.1F;
    /**
     * Each disengage allows a single attempt at a mobility flee.
     */
    private boolean airFleeTried;
    @Nullable
    private Vec3 fleeDest;
    private int fleeReplanAt;
    private int waterRepathAt;
    @Nullable
    private Vec3 waterDest;
    private int hazardStepUntil;
    /** Target position samples, newest first; their average gives the target's velocity. */
    private final Vec3[] history = new Vec3[VELOCITY_WINDOW + 1];
    /**
     * Count of valid entries in history, capped at its length.
     */
    private int historyCount;
    @Nullable
    private Vec3 lastSeenPos;
    /**
     * Tick of the last line-of-sight sighting. tick compares it with FORGET_TICKS, and moves read
     * it through the context.
     */
    private int lastSeenTick;
    // Flee read: a fresh sample every FLEE_WINDOW ticks, compared against the previous one.
    private int fleeSampleTick = Integer.MIN_VALUE;
    private Vec3 fleeSamplePos = Vec3.ZERO;
    @Nullable
    private Vec3 huntDest;
    private int huntReplanAt;
    /**
     * Set once the hunt has reached lastSeenPos; after that the hunt searches random points around
     * it.
     */
    private boolean huntReachedSpot;
    /**
     * Starts at -61 so that a target found at tick 0 is 61 ticks after this mark, outside
     * SWITCH_WINDOW, and gets a full notice.
     */
    private int lostTargetTick = -HUNT_REPLAN - 1;
    /** When the current band state was entered: stuck out of band past CORNERED_TICKS means cornered. */
    private int bandSince;
    /**
     * Distance at bandSince; drifting 1 block from it while repositioning resets the cornered
     * clock.
     */
    private double bandSinceDistance;

    /**
     * The lists are copied with List.copyOf, so later changes to the caller's lists do not reach
     * the brain. The dodge only reacts to entities other than the caster that the caster can harm.
     */
    NpcBrain(PoweredNpc npc, List<NpcMove> moves, List<NpcTactic> tactics) {
        this.npc = npc;
        this.moves = List.copyOf(moves);
        this.tactics = List.copyOf(tactics);
        this.footwork = new NpcFootwork(npc);
        this.dodge = new ProjectileDodge(npc, o -> o != npc && npc.caster().canHarm(o));
    }

    public State state() {
        return state;
    }

    @Nullable
    public NpcMove running() {
        return running;
    }

    public NpcFootwork footwork() {
        return footwork;
    }

    public boolean venting() {
        return venting;
    }

    public boolean cooling() {
        return cooling;
    }

    /** The last move this caster committed, by id. */
    public String lastMoveId() {
        return lastMove == null ? "" : lastMove.id();
    }

    @Nullable
    public NpcTactic tactic() {
        return tactic;
    }

    public NpcFooting footing() {
        return footing;
    }

    public NpcRead read() {
        return read;
    }

    /** Off cooldown and affordable right now. */
    public boolean ready(String moveId, NpcContext ctx) {
        // Looks the move up by id; an unknown id gives false.
        NpcMove move = move(moveId);
        return move != null && available(move, ctx);
    }

    /** Ready, and the move's own preconditions hold. */
    public boolean usable(String moveId, NpcContext ctx) {
        NpcMove move = move(moveId);
        return move != null && available(move, ctx) && move.usable(ctx);
    }

    /** Cooldown truth for watchers, blind to stamina. */
    public boolean offCooldown(String moveId) {
        // Checks the seal, mastery and cooldown like available, but not stamina.
        NpcMove move = move(moveId);
        return move != null && !AbilityGate.isSealed(npc)
                && npc.mastery() >= move.unlockLevel()
                && npc.tickCount >= readyAt.getOrDefault(move, 0);
    }

    /** The score a move would get right now; 0 when it cannot start at all. */
    public float moveScore(String moveId, NpcContext ctx) {
        NpcMove move = move(moveId);
        // Gives the raw score, without the travel, repeat or noise factors that pick applies.
        return move == null || !available(move, ctx) ? 0 : move.score(ctx);
    }

    @Nullable
    private NpcMove move(String id) {
        // Linear scan in list order; the first move with a matching id wins.
        for (NpcMove m : moves) {
            if (m.id().equals(id)) {
                return m;
            }
        }
        return null;
    }

    /** Start a specific move past the score (still gated by mastery and stamina). */
    public boolean forceStart(String moveId) {
        // Needs an idle caster and a tracked target. Cooldown, range, sight and canStart are not
        // checked here. start still refuses when the caster is sealed or the stamina spend fails,
        // which running == move reports.
        if (running != null || trackedTarget == null) {
            return false;
        }
        for (NpcMove move : moves) {
            if (move.id().equals(moveId)) {
                if (npc.mastery() < move.unlockLevel()
                        || !npc.stamina().canAfford(move.staminaCost(), move.balanceKey())) {
                    return false;
                }
                start(move, context(trackedTarget));
                return running == move;
            }
        }
        return false;
    }

    /** Abort the running move and the current tactic. */
    public void interrupt() {
        // Any running move stops as interrupted, committed or not, and then the tactic ends with
        // reason "cut".
        if (running != null) {
            finish(context(null), true);
        }
        endTactic(context(null), "cut");
    }

    private void emit(String kind, String detail) {
        NpcObserver o = observer;
        if (o != null) {
            o.event(npc, kind, detail);
        }
    }

    void tick(ServerLevel level) {
        // An invalid target is cleared on the mob itself, so the mob does not keep chasing it.
        // That covers a dead, removed or other-dimension entity, or a creative or spectator
        // player.
        LivingEntity target = npc.getTarget();
        if (target != null && (
                !target.isAlive() || target.isRemoved()
                || target.level() != npc.level()
                || (target instanceof Player p
                        && (p.isCreative() || p.isSpectator())))) {
            npc.setTarget(null);
            target = null;
        }
        // Handled before track so the history, flee and hug reads restart for a new target.
        if (target != trackedTarget) {
            onTargetChanged(target);
        }
        if (target != null) {
            track(target);
            // track has just refreshed lastSeenTick if the target is visible, so this fires only
            // after 600 ticks out of sight. onTargetChanged is called directly because
            // trackedTarget still holds the old target.
            if (npc.tickCount - lastSeenTick > FORGET_TICKS) {
                emit("forget", "unseen " + (npc.tickCount - lastSeenTick));
                npc.setTarget(null);
                target = null;
                onTargetChanged(null);
            }
        }
        // A seal stops even a committed move.
        if (running != null && AbilityGate.isSealed(npc)) {
            emit("sealed", running.id());
            finish(context(target), true);
        }
        // A sealed caster only backs away. The "scared" event fires only when REPOSITION begins.
        if (target != null && AbilityGate.isSealed(npc)) {
            if (state != State.REPOSITION) {
                emit("scared", "sealed");
            }
            state = State.REPOSITION;
            intent = null;
            dodge.cancel();
            footwork.retreatFrom(target.position(), SCARED_PACE);
            return;
        }
        // A committed move owns the tick: nothing else steers until it ends.
        if (running != null && running.committed()) {
            tickRunning(context(target));
            return;
        }
        // Without a target all combat state relaxes and venting clears.
        if (target == null) {
            state = State.ROAM;
            venting = false;
            // Idle: now and then look for a mob that is already attacking.
            if (npc.tickCount % RETARGET_INTERVAL == 0) {
                LivingEntity attacker = attackerInSight(level);
                if (attacker != null) {
                    npc.setTarget(attacker);
                }
            }
            return;
        }
        NpcContext ctx = context(target);
        // The caster stands facing the target until noticeUntil. The kit is told how many ticks
        // the pause has run, unless the notice is quiet.
        if (state == State.NOTICE) {
            footwork.face(target);
            footwork.still();
            if (!noticeQuiet) {
                npc.kit().noticeTick(ctx, npc.tickCount - noticeStart);
            }
            if (npc.tickCount >= noticeUntil) {
                state = State.ENGAGE;
            }
            return;
        }
        if (running != null && !running.allowsSidestep()) {
            dodge.cancel();   // the caster must not drift off its cast point mid-move
        } else {
            // The scan is timed only when a watcher is present.
            NpcObserver o = observer;
            long dodgeAt = o == null ? 0L : System.nanoTime();
            dodge.scan(level, ctx.skill().sidestepChance(), ctx.skill().reactionTicks());
            if (o != null) {
                o.section(npc, "dodge-scan", System.nanoTime() - dodgeAt);
            }
        }
        // Captured before dodge.tick so the sidestep event fires only when a new step begins.
        // While dodging, a sidestep-friendly running move still ticks.
        boolean stepping = dodge.stepping();
        if (dodge.tick(level, target)) {
            if (!stepping) {
                emit("sidestep", running == null ? "" : "under " + running.id());
            }
            if (running != null && !running.tick(ctx)) {
                finish(ctx, false);
            }
            return;
        }
        if (running != null) {
            tickRunning(ctx);
            return;
        }
        // Checked before disengage and thinking, so a wet or endangered caster deals with that
        // first.
        if (avoidHazards(ctx)) {
            return;   // the caster steps clear first
        }
        if (updateDisengage(ctx)) {
            disengage(ctx);
            return;
        }
        // Must run before the think so that cooling reflects this tick's strain and stamina.
        updateVent(ctx);
        if (npc.tickCount >= thinkAt) {
            thinkAt = npc.tickCount + THINK_INTERVAL;
            if (tactics.isEmpty()) {
                // Without tactics, each think picks straight from the moves, urgent ones only
                // while cooling. The intent stays set even when it cannot start, so the band code
                // below can walk toward its range.
                intent = pick(ctx, cooling ? URGENT_SCORE : 0f);
                NpcObserver o = observer;
                long t0 = o == null ? 0L : System.nanoTime();
                boolean startable = intent != null && startable(intent, ctx);
                if (o != null && intent != null) {
                    o.section(npc, "startable:" + intent.id(), System.nanoTime() - t0);
                }
                if (startable) {
                    start(intent, ctx);
                    return;
                }
            } else if (plan(ctx)) {
                return;
            }
        }
        // Lost sight for a while: go look where the target was last seen.
        if (!ctx.lineOfSight() && ctx.unseenTicks() >= HUNT_DELAY && lastSeenPos != null) {
            state = State.REPOSITION;
            NpcObserver o = observer;
            long t1 = o == null ? 0L : System.nanoTime();
            hunt();
            if (o != null) {
                o.section(npc, "hunt", System.nanoTime() - t1);
            }
            return;
        }
        // The target is visible or was only briefly lost, so any hunt in progress is dropped.
        huntDest = null;
        huntReachedSpot = false;
        // A move out of range pulls the band to its own range so footwork walks toward it.
        Band leash = band();
        double minDist = leash.min();
        double maxDist = leash.max();
        if (intent != null && !intent.inRange(ctx)) {
            minDist = intent.minRange();
            maxDist = intent.maxRange();
        }
        // Set by a TRAVEL step that no mobility move could cover; walking there overrides the
        // band.
        if (walkDest != null) {
            state = State.REPOSITION;
            footwork.walkTo(walkDest, FIGHT_PACE);
            footwork.face(target);
            return;
        }
        if (leash.hold()) {
            state = State.ENGAGE;
            footwork.face(target);
            footwork.still();
            return;
        }
        // The cornered clock restarts when the state flips, or while repositioning once the
        // distance has moved 1 block. Example: repositioning from 12 blocks at tick 100 and
        // staying between 11 and 13 makes the caster cornered at tick 140.
        State next = ctx.distance() >= minDist && ctx.distance() <= maxDist ? State.ENGAGE : State.REPOSITION;
        if (next != state
                || next == State.REPOSITION && Math.abs(ctx.distance() - bandSinceDistance) >= CORNERED_PROGRESS) {
            bandSince = npc.tickCount;
            bandSinceDistance = ctx.distance();
        }
        state = next;
        NpcObserver o = observer;
        long followAt = o == null ? 0L : System.nanoTime();
        footwork.keepBand(target, minDist, maxDist, leash.pace(), leash.juke());
        if (o != null) {
            o.section(npc, "footwork", System.nanoTime() - followAt);
        }
    }

    /** The band in force for the current footing. */
    private Band band() {
        double min = npc.kit().preferredMin();
        double max = npc.kit().preferredMax();
        if (cooling) {
            return new Band(min + COOL_OUT, max + COOL_OUT, true, FIGHT_PACE, false);
        }
        return switch (footing) {
            case BAND -> new Band(min, max, false, FIGHT_PACE, false);
            case JUKE -> new Band(min, max, true, FIGHT_PACE, false);
            case PRESS -> new Band(Math.max(PRESS_FLOOR, min - PRESS_IN), min + PRESS_BAND,
                    true, FIGHT_PACE, false);
            case KITE -> new Band(max - KITE_BAND, max + KITE_OUT, false, RETREAT_PACE, false);
            case HOLD -> new Band(min, max, false, FIGHT_PACE, true);
        };
    }

    /**
     * The band edges, whether to juke inside them, walking pace, and whether to stand still
     * instead.
     */
    private record Band(double min, double max, boolean juke, double pace, boolean hold) {
    }

    /** One think with tactics: an urgent reflex first, then the current tactic's next step. */
    private boolean plan(NpcContext ctx) {
        // An urgent move beats any tactic step. If it is urgent but not startable, the tactic
        // proceeds as normal.
        NpcMove urgent = pick(ctx, URGENT_SCORE);
        if (urgent != null && startable(urgent, ctx)) {
            emit("reflex", urgent.id());
            start(urgent, ctx);
            return running == urgent;
        }
        // Cleared every think, so only the step chosen now can set them.
        intent = null;
        walkDest = null;
        NpcTactic current = tactic;
        if (current != null) {
            // The checks run in this order: timeout, then broken, then cooling. Cooling ends the
            // tactic only if it neither runs while cooling nor was picked as urgent.
            String why = current.age(ctx) > current.maxTicks() ? "timeout"
                    : current.broken(ctx) ? "broken"
                    : cooling && !current.whileCooling() && !tacticUrgent ? "cooling" : null;
            if (why != null) {
                endTactic(ctx, why);
            }
        }
        if (tactic == null) {
            chooseTactic(ctx);
        }
        current = tactic;
        if (current == null) {
            footing = NpcFooting.JUKE;
            return false;
        }
        // The step's footing takes effect even when the step itself is held back below.
        NpcStep step = current.step(ctx);
        footing = step.footing();
        // A non-urgent tactic keeps its footing while cooling, but may not cast or travel.
        if (cooling && !tacticUrgent
                && (step.kind() == NpcStep.Kind.CAST || step.kind() == NpcStep.Kind.TRAVEL)) {
            return false;
        }
        switch (step.kind()) {
            case DONE -> {
                endTactic(ctx, "done");
                footing = NpcFooting.JUKE;
            }
            // A move that is ready and usable but cannot start yet becomes the intent when out of
            // range, so footwork closes the distance.
            case CAST -> {
                NpcMove move = step.move() == null ? null : move(step.move());
                if (move != null && available(move, ctx) && move.usable(ctx)) {
                    if (startable(move, ctx)) {
                        start(move, ctx);
                        if (running == move) {
                            current.started(ctx, move);
                            return true;
                        }
                    }
                    if (!move.inRange(ctx)) {
                        intent = move;
                    }
                }
            }
            // If no mobility move can plan the trip, the destination is walked on foot instead.
            case TRAVEL -> {
                if (step.dest() != null && step.purpose() != null) {
                    if (travel(ctx, step.dest(), step.purpose())) {
                        current.started(ctx, running);
                        return true;
                    }
                    walkDest = step.dest();
                }
            }
            default -> {
            }
        }
        return false;
    }

    /**
     * Example: a raw score of 1.0 for the tactic just used gives 0.7. If it opens with the last
     * move, that becomes 0.56, and then it is scaled by up to ±scoreNoise. It must beat 0.15 and
     * every other candidate. Urgency is then judged on a fresh raw score of the winner.
     */
    private void chooseTactic(NpcContext ctx) {
        NpcTactic best = null;
        float bestScore = SCORE_FLOOR;
        StringBuilder weighed = observer == null ? null : new StringBuilder();
        for (NpcTactic candidate : tactics) {
            if (npc.mastery() < candidate.unlockLevel()
                    || npc.tickCount < tacticReadyAt.getOrDefault(candidate, 0)) {
                continue;
            }
            candidate.clearReason();
            float w = candidate.score(ctx);
            // While cooling, only tactics marked whileCooling or those with an urgent raw score
            // stay in the running.
            if (w <= 0 || cooling && !candidate.whileCooling() && w < URGENT_SCORE) {
                continue;
            }
            if (candidate == lastTactic) {
                w *= lastTactic == tacticBeforeLast ? REPEAT_TWICE : REPEAT_ONCE;
            }
            if (lastMove != null && lastMove.id().equals(candidate.opens())) {
                w *= lastMove == moveBeforeLast ? SAME_MOVE_TWICE : SAME_MOVE;
            }
            w *= 1.0F + ctx.skill().scoreNoise() * (npc.getRandom().nextFloat() * 2.0F - 1.0F);
            if (weighed != null) {
                weighed.append(String.format(Locale.ROOT, " %s:%.2f", candidate.id(), w));
            }
            if (w > bestScore) {
                bestScore = w;
                best = candidate;
            }
        }
        if (best == null) {
            return;
        }
        best.clearReason();
        tacticUrgent = best.score(ctx) >= URGENT_SCORE;
        tactic = best;
        tacticBeforeLast = lastTactic;
        lastTactic = best;
        // The tactic's cooldown counts from when it is chosen.
        tacticReadyAt.put(best, npc.tickCount + best.cooldownTicks());
        best.startRun(ctx);
        if (observer != null) {
            emit("tactic", best.id() + " " + (best.reason().isEmpty() ? "-" : best.reason()) + " |" + weighed);
            if (!best.reason().isEmpty()) {
                emit("react", best.reason() + " by " + best.id());
            }
        }
    }

    /**
     * The tactic field is cleared before end runs, so the brain already has no tactic while the
     * end hook is called.
     */
    private void endTactic(NpcContext ctx, String why) {
        NpcTactic current = tactic;
        if (current == null) {
            return;
        }
        tactic = null;
        walkDest = null;
        current.end(ctx);
        if (observer != null) {
            emit("tactic_end", current.id() + " " + why + " after " + current.age(ctx));
        }
    }

    /**
     * Ticks the running move and ends it when its tick returns false.
     */
    private void tickRunning(NpcContext ctx) {
        NpcMove move = running;
        if (move == null) {
            return;
        }
        NpcObserver o = observer;
        long runAt = o == null ? 0L : System.nanoTime();
        boolean going = move.tick(ctx);
        if (o != null) {
            o.section(npc, "run:" + move.id(), System.nanoTime() - runAt);
        }
        if (!going) {
            finish(ctx, false);
            return;
        }
        // If running no longer refers to this move after its tick, footwork is not touched this
        // tick.
        if (running != move) {
            return;
        }
        LivingEntity target = ctx.target();
        // When the target has been out of sight for HUNT_DELAY ticks the caster holds still.
        // Otherwise it keeps its band at the move's scaled pace.
        if (target != null && !ctx.lineOfSight() && ctx.unseenTicks() >= HUNT_DELAY) {
            footwork.still();
        } else if (target != null) {
            Band leash = band();
            footwork.keepBand(target, leash.min(), leash.max(), leash.pace() * move.footworkWhileRunning(),
                    leash.juke());
        } else {
            footwork.still();
        }
    }

    @Nullable
    private NpcMove pick(NpcContext ctx, float minScore) {
        NpcObserver o = observer;
        List<NpcObserver.Option> options = o == null ? null : new ArrayList<>(moves.size());
        NpcMove best = null;
        float bestScore = SCORE_FLOOR;
        for (NpcMove move : moves) {
            if (!available(move, ctx)) {
                if (options != null && npc.mastery() >= move.unlockLevel()) {
                    options.add(new NpcObserver.Option(move.id(), 0.0F,
                            npc.tickCount < readyAt.getOrDefault(move, 0) ? "cd" : "cost"));
                }
                continue;
            }
            long scoreAt = o == null ? 0L : System.nanoTime();
            float w = move.score(ctx);
            if (o != null) {
                o.section(npc, "score:" + move.id(), System.nanoTime() - scoreAt);
            }
            // minScore is compared with the raw score, before any discount, so the urgent filter
            // ignores range and repeats.
            if (w <= 0 || w < minScore) {
                if (options != null) {
                    options.add(new NpcObserver.Option(move.id(), w, w <= 0 ? "zero" : "not urgent"));
                }
                continue;
            }
            // Out of range: discount by how far the caster must travel to reach the move's band.
            if (!move.inRange(ctx)) {
                double toBand = Math.max(0.0,
                        Math.max(move.minRange() - ctx.distance(), ctx.distance() - move.maxRange()));
                w *= (float) Mth.clamp(1.0 - toBand / TRAVEL_DISCOUNT_RANGE, TRAVEL_DISCOUNT_FLOOR, 1.0);
            }
            if (move == lastMove) {
                w *= lastMove == moveBeforeLast ? REPEAT_TWICE : REPEAT_ONCE;
            }
            w *= 1.0F + ctx.skill().scoreNoise() * (npc.getRandom().nextFloat() * 2.0F - 1.0F);
            if (options != null) {
                options.add(new NpcObserver.Option(move.id(), w,
                        !move.inRange(ctx) ? "out of band"
                        : move.needsLineOfSight() && !ctx.lineOfSight() ? "no sight" : ""));
            }
            if (w > bestScore) {
                bestScore = w;
                best = move;
            }
        }
        if (o != null) {
            // Watchers get the options sorted from highest score to lowest.
            options.sort((first, second) -> Float.compare(second.score(), first.score()));
            o.think(npc, ctx, state, options, best);
        }
        return best;
    }

    /**
     * Blocked by a seal, low mastery, a pending cooldown, or stamina the caster cannot afford.
     */
    private boolean available(NpcMove move, NpcContext ctx) {
        return !AbilityGate.isSealed(npc) && npc.mastery() >= move.unlockLevel()
                && npc.tickCount >= readyAt.getOrDefault(move, 0)
                && npc.stamina().canAfford(move.staminaCost(), move.balanceKey());
    }

    /**
     * A cornered caster may start any move regardless of range. Sight is required only by moves
     * that need it.
     */
    private boolean startable(NpcMove move, NpcContext ctx) {
        return (move.inRange(ctx) || cornered(ctx)) && (!move.needsLineOfSight() || ctx.lineOfSight())
                && move.canStart(ctx);
    }

    /** Repositioning for a while without gaining ground: any range will do. */
    private boolean cornered(NpcContext ctx) {
        // True only while repositioning, after 40 ticks with under 1 block of change from
        // bandSinceDistance.
        return state == State.REPOSITION && npc.tickCount - bandSince >= CORNERED_TICKS
                && Math.abs(ctx.distance() - bandSinceDistance) < CORNERED_PROGRESS;
    }

    /**
     * Does nothing if sealed or if the stamina spend fails; callers test running == move to find
     * out. Otherwise the cooldown and the repeat history start now, and DISENGAGE is kept.
     */
    private void start(NpcMove move, NpcContext ctx) {
        if (AbilityGate.isSealed(npc)
                || !npc.stamina().spend(move.staminaCost(), move.balanceKey(), npc.level().getGameTime())) {
            return;
        }
        readyAt.put(move, npc.tickCount + move.cooldownTicks());
        moveBeforeLast = lastMove;
        lastMove = move;
        running = move;
        intent = null;
        if (state != State.DISENGAGE) {
            state = State.ENGAGE;
        }
        if (!move.allowsSidestep()) {
            dodge.cancel();
        }
        startedAt = npc.tickCount;
        if (observer != null) {
            emit("move_start",
                    String.format(Locale.ROOT, "%s d=%.1f los=%d sta=%.2f str=%.2f hp=%.2f%s", move.id(),
                    ctx.distance(), ctx.lineOfSight() ? 1 : 0,
                    ctx.stamina(), ctx.strain(), ctx.healthFraction(),
                    state == State.DISENGAGE ? " (disengaged)" : venting ? " (venting)" : ""));
        }
        // Called after all bookkeeping, so the move starts with running and lastMove already
        // pointing at it.
        move.start(ctx);
    }

    /**
     * running is cleared before stop, so the move's stop hook already sees the brain with no
     * running move.
     */
    private void finish(NpcContext ctx, boolean interrupted) {
        NpcMove move = running;
        running = null;
        if (move == null) {
            return;
        }
        move.stop(ctx, interrupted);
        if (observer != null) {
            emit("move_stop",
                    String.format(Locale.ROOT, "%s after %d%s sta=%.2f str=%.2f", move.id(),
                    npc.tickCount - startedAt, interrupted ? " interrupted" : "",
                    npc.stamina().fraction(), npc.kit().strain(npc.caster())));
        }
    }

    /** Start the first mobility move that can plan a route to the destination. */
    private boolean travel(NpcContext ctx, Vec3 destination, NpcTravel.Purpose purpose) {
        if (running != null) {
            return false;
        }
        for (NpcMove move : moves) {
            if (move instanceof NpcTravel mobility && available(move, ctx)
                    && mobility.plan(ctx, destination, purpose)) {
                emit("travel", purpose + " by " + move.id());
                start(move, ctx);
                return running == move;
            }
        }
        return false;
    }

    /** Walk to where the target was last seen, then search around that spot. */
    private void hunt() {
        Vec3 seen = lastSeenPos;
        boolean stalled = huntDest != null && npc.getNavigation().isDone()
                && npc.tickCount >= huntReplanAt - HUNT_REPLAN + HUNT_STALL;
        if (huntDest == null || npc.tickCount >= huntReplanAt || stalled
                || NpcNav.flat(npc.position(), huntDest) < HUNT_ARRIVE) {
            // The destination that was just reached is the spot itself, so searching around it
            // starts now.
            if (huntDest != null && NpcNav.flat(huntDest, seen) < HUNT_ARRIVE) {
                huntReachedSpot = true;
            }
            huntReplanAt = npc.tickCount + HUNT_REPLAN;
            Vec3 next = seen;
            if (huntReachedSpot) {
                double angle = npc.getRandom().nextDouble() * Math.PI * 2.0;
                double radius = HUNT_SEARCH_MIN
                        + npc.getRandom().nextDouble() * (HUNT_SEARCH_RADIUS - HUNT_SEARCH_MIN);
                Vec3 around = NpcNav.standInColumn(npc.level(),
                        seen.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius), 2, 3);
                next = around != null ? around : seen;
            }
            if (huntDest == null) {
                emit("hunt", String.format(Locale.ROOT, "to last seen %.1f %.1f %.1f", seen.x, seen.y, seen.z));
            }
            huntDest = next;
            footwork.repathNow();
        }
        footwork.walkTo(huntDest, HUNT_PACE);
        npc.getLookControl().setLookAt(huntDest.x, huntDest.y + 1.5, huntDest.z);
    }

    /** The nearest visible, harmable mob that is targeting this caster. */
    @Nullable
    private LivingEntity attackerInSight(ServerLevel level) {
        // The box is inflated by 24 blocks, and the squared-distance test narrows that box to a
        // sphere.
        double range = 24.0;
        LivingEntity best = null;
        double bestDistSqr = Double.MAX_VALUE;
        for (Mob mob : level.getEntitiesOfClass(Mob.class, npc.getBoundingBox().inflate(range),
                candidate -> candidate.getTarget() == npc && candidate.isAlive())) {
            double distSqr = mob.distanceToSqr(npc);
            if (distSqr < bestDistSqr && distSqr <= range * range && npc.caster().canHarm(mob)
                    && npc.getSensing().hasLineOfSight(mob)) {
                bestDistSqr = distSqr;
                best = mob;
            }
        }
        return best;
    }

    /**
     * Cooling covers venting plus a lack of stamina, with hysteresis. Example: stamina falls to
     * 0.1, so cooling starts; with no venting it lasts until stamina is 0.3 or more.
     */
    private void updateVent(NpcContext ctx) {
        if (!venting && ctx.strain() >= 1.0F) {
            venting = true;
            emit("vent_on", String.format(Locale.ROOT, "str=%.2f", ctx.strain()));
            npc.kit().onVent(ctx);
        } else if (venting && ctx.strain() < VENT_RECOVER) {
            venting = false;
            emit("vent_off", "");
        }
        boolean dry = cooling && !venting ? ctx.stamina() < DRY_RECOVER : ctx.stamina() < DRY_STAMINA;
        cooling = venting || dry;
    }

    /** Whether the caster is (or now starts) breaking away to recover. */
    private boolean updateDisengage(NpcContext ctx) {
        float health = ctx.healthFraction();
        if (state == State.DISENGAGE) {
            boolean rested = ctx.stamina() >= RECOVER_STAMINA && ctx.strain() < RECOVER_STRAIN;
            if (rested && (health >= RECOVER_HEALTH || npc.tickCount - disengagedAt >= DISENGAGE_MAX_TICKS)) {
                state = State.ENGAGE;
                fleeDest = null;
                emit("disengage_off",
                        String.format(Locale.ROOT, "after %d hp=%.2f", npc.tickCount - disengagedAt, health));
                return false;
            }
            return true;
        }
        boolean hurt = health < DISENGAGE_HEALTH && health < retreatHealthMark - DISENGAGE_AGAIN_DROP
                && ctx.read().healthFraction() >= FINISH_HEALTH;
        if (!hurt) {
            return false;
        }
        LivingEntity target = ctx.target();
        // With no flee point the caster stands and fights. The mark is still lowered, so it does
        // not try again until another 0.1 of health is lost.
        if (target != null && NpcNav.fleePoint(npc, target, true) == null) {
            retreatHealthMark = health;
            emit("stand", String.format(Locale.ROOT, "no cover hp=%.2f", health));
            return false;
        }
        state = State.DISENGAGE;
        disengagedAt = npc.tickCount;
        airFleeTried = false;
        fleeDest = null;
        retreatHealthMark = health;
        endTactic(ctx, "disengage");
        emit("disengage_on",
                String.format(Locale.ROOT, "hurt hp=%.2f sta=%.2f str=%.2f", health, ctx.stamina(), ctx.strain()));
        return true;
    }

    private void disengage(NpcContext ctx) {
        LivingEntity target = ctx.target();
        if (target == null) {
            return;
        }
        // One mobility flee per disengage, tried only when within 14 blocks.
        if (!airFleeTried && ctx.distance() < AIR_FLEE_RANGE) {
            airFleeTried = true;
            Vec3 away = NpcNav.fleePoint(npc, target);
            if (away != null && travel(ctx, away, NpcTravel.Purpose.FLEE)) {
                return;
            }
        }
        // Urgent moves may still answer while disengaged, checked on the shared think timer.
        if (npc.tickCount >= thinkAt) {
            thinkAt = npc.tickCount + THINK_INTERVAL;
            NpcMove answer = pick(ctx, URGENT_SCORE);
            if (answer != null && startable(answer, ctx)) {
                start(answer, ctx);
                return;
            }
        }
        // Out of sight and far enough: rest in place and heal slowly.
        if (!ctx.lineOfSight() && ctx.distance() >= REST_DISTANCE) {
            footwork.still();
            if (lastSeenPos != null) {
                npc.getLookControl().setLookAt(lastSeenPos.x, lastSeenPos.y + 1.5, lastSeenPos.z);
            }
            // Healing starts after 40 unseen ticks and then comes every 40 ticks until full.
            if (ctx.unseenTicks() >= REST_UNSEEN_TICKS && npc.tickCount % REST_HEAL_INTERVAL == 0
                    && npc.getHealth() < npc.getMaxHealth()) {
                npc.heal(REST_HEAL);
            }
            return;
        }
        // 4.0 is squared distance, so arriving within 2 blocks triggers a new flee point.
        if (fleeDest == null || npc.tickCount >= fleeReplanAt || npc.position().distanceToSqr(fleeDest) < 4.0) {
            fleeReplanAt = npc.tickCount + FLEE_REPLAN_TICKS;
            fleeDest = NpcNav.fleePoint(npc, target);
            footwork.repathNow();
        }
        if (fleeDest != null) {
            footwork.walkTo(fleeDest, RETREAT_PACE);
        } else {
            // With no flee point, the caster simply backs away from the target.
            footwork.retreat(target, RETREAT_PACE);
        }
        // The caster turns to face the target when it is inside the kit's preferred minimum.
        if (ctx.distance() < npc.kit().preferredMin()) {
            footwork.face(target);
        }
    }

    /** Leave water (for kits that avoid it) and step away from nearby hazards. */
    private boolean avoidHazards(NpcContext ctx) {
        // Water comes first. A travel attempt is made only on repath ticks, and between them the
        // caster wades toward the stored land. With no land found, false lets the rest of the
        // ladder run.
        if (npc.kit().avoidsWater() && NpcNav.wet(npc)) {
            if (npc.tickCount >= waterRepathAt) {
                waterRepathAt = npc.tickCount + WATER_REPATH;
                waterDest = NpcNav.dryLand(npc, WATER_REACH);
                emit("water",
                        waterDest == null ? "no land"
                        : String.format(Locale.ROOT, "to land %.1f away", NpcNav.flat(npc.position(), waterDest)));
                if (waterDest != null && travel(ctx, waterDest, NpcTravel.Purpose.LEAVE_HAZARD)) {
                    return true;
                }
            }
            if (waterDest == null) {
                return false;
            }
            NpcFootwork.wadeTo(npc, waterDest, WATER_PACE);
            return true;
        }
        waterDest = null;
        LivingEntity target = ctx.target();
        // During a hazard step the caster only keeps facing the target; nothing else steers.
        if (npc.tickCount < hazardStepUntil) {
            if (target != null) {
                footwork.face(target);
            }
            return true;
        }
        Vec3 hazard = npc.kit().hazardNear(npc.caster());
        if (hazard == null) {
            return false;
        }
        hazardStepUntil = npc.tickCount + HAZARD_STEP_TICKS;
        emit("hazard", String.format(Locale.ROOT, "%.1f %.1f %.1f", hazard.x, hazard.y, hazard.z));
        footwork.repathNow();
        footwork.retreatFrom(hazard, HAZARD_PACE);
        if (target != null) {
            footwork.face(target);
        }
        return true;
    }

    /**
     * Committed moves survive a target change; any other running move stops. The tactic, read,
     * hunt and tracking state all reset. A new target gets a notice that is halved and quiet when
     * switching. Switching means replacing a target, or finding one within 60 ticks of losing one;
     * for example, reaction 10 becomes 5.
     */
    private void onTargetChanged(@Nullable LivingEntity target) {
        if (running != null && !running.committed()) {
            finish(context(trackedTarget), true);
        }
        endTactic(context(trackedTarget), "target");
        read.reset(npc.tickCount);
        boolean switching = trackedTarget != null || npc.tickCount - lostTargetTick <= SWITCH_WINDOW;
        if (trackedTarget != null && target == null) {
            lostTargetTick = npc.tickCount;
        }
        huntDest = null;
        huntReachedSpot = false;
        trackedTarget = target;
        historyCount = 0;
        fleeSampleTick = Integer.MIN_VALUE;
        fleeing = false;
        hugSince = Integer.MIN_VALUE;
        hugging = false;
        intent = null;
        if (target == null) {
            lastSeenPos = null;
            return;
        }
        lastSeenTick = npc.tickCount;
        lastSeenPos = target.position();
        state = State.NOTICE;
        int beat = NpcSkill.of(npc.mastery()).reactionTicks();
        noticeUntil = npc.tickCount + (switching ? beat / 2 : beat);
        noticeStart = npc.tickCount;
        // Quiet also when a committed move is still running, so the kit's notice hooks do not fire
        // over it.
        noticeQuiet = switching || running != null;
        emit("notice",
                target.getType().toShortString() + " d=" + Math.round(npc.distanceTo(target))
                + (switching ? " (switch)" : ""));
        if (!noticeQuiet) {
            npc.kit().onNotice(context(target));
        }
    }

    private void track(LivingEntity target) {
        // Shifts samples one slot older, dropping the oldest, before storing the newest at index
        // 0.
        System.arraycopy(history, 0, history, 1, history.length - 1);
        history[0] = target.position();
        historyCount = Math.min(historyCount + 1, history.length);
        boolean inSight = npc.getSensing().hasLineOfSight(target);
        if (inSight) {
            lastSeenTick = npc.tickCount;
            lastSeenPos = target.position();
        }
        read.update(npc.tickCount, npc, target, targetVelocity(), inSight);
        double dist = npc.distanceTo(target);
        if (dist <= HUG_RADIUS) {
            if (hugSince == Integer.MIN_VALUE) {
                hugSince = npc.tickCount;
            }
            hugging = npc.tickCount - hugSince >= HUG_TRIGGER_TICKS;
        } else {
            hugSince = Integer.MIN_VALUE;
            hugging = false;
        }
        if (fleeSampleTick == Integer.MIN_VALUE) {
            fleeSampleTick = npc.tickCount;
            fleeSamplePos = target.position();
        } else if (npc.tickCount - fleeSampleTick >= FLEE_WINDOW) {
            // Ground the target gained along the direction away from the caster.
            Vec3 out = new Vec3(target.getX() - npc.getX(), 0.0, target.getZ() - npc.getZ());
            double len = out.length();
            Vec3 moved = target.position().subtract(fleeSamplePos);
            // Example: a target 3 blocks further out along the away direction after 20 ticks
            // projects 3, which is at least 2.5, so fleeing is set. A target standing on the
            // caster has no direction and never counts as fleeing.
            fleeing = len > 0.001 && (moved.x * out.x + moved.z * out.z) / len >= FLEE_GAIN;
            fleeSampleTick = npc.tickCount;
            fleeSamplePos = target.position();
        }
    }

    /**
     * Average movement per tick across the stored samples. Example: with 6 samples and the target
     * moving 5 blocks along x, the result is 5 / 5 = 1 block per tick along x.
     */
    private Vec3 targetVelocity() {
        if (historyCount < 2) {
            return Vec3.ZERO;
        }
        int oldest = historyCount - 1;
        return history[0].subtract(history[oldest]).scale(1.0 / oldest);
    }

    /**
     * Builds a fresh snapshot for each use. With no target the distance is Double.MAX_VALUE, sight
     * is false and velocity is zero.
     */
    NpcContext context(@Nullable LivingEntity target) {
        boolean los = target != null && npc.getSensing().hasLineOfSight(target);
        return new NpcContext(npc, npc.caster(), target, target == null ? Double.MAX_VALUE : npc.distanceTo(target),
                los, target == null ? Vec3.ZERO : targetVelocity(), lastSeenPos, lastSeenTick, fleeing, hugging,
                npc.kit().strain(npc.caster()), npc.stamina().fraction(), NpcSkill.of(npc.mastery()), read);
    }
}
