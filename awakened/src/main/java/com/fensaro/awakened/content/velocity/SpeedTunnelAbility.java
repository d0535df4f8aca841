package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.content.brawler.BrawlerLift;
import com.fensaro.awakened.content.vfx.Vfx;
import com.fensaro.awakened.content.vfx.VfxEntity;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.PhaseState;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.TeleportUtil;
import com.fensaro.awakened.core.data.VelocityVisual;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Speed Tunnel — toggle; dive into a wormhole, travel through the world at high speed steered by
 * where you look, and emerge at a safe spot. When the exit is far enough from the entry, a lane
 * linking both mouths is left behind.
 */
public final class SpeedTunnelAbility extends VelocityHoldAbility {

    /** Stamina paid once on entry, separate from the hold's per-second drain. */
    public static final float ENTER_COST = 20f;

    private static final float DRAIN_PER_SECOND = 8f;
    private static final int REQUIRED_GEAR = 5;
    /**
     * 600 ticks at 20 per second is the 30 seconds. At 8 stamina per second, a full run drains 240
     * on top of the 20 entry cost.
     */
    private static final int MAX_RUN_TICKS = 600; // 30s

    /** Tunnel speed in blocks per tick. */
    static final double BLOCKS_PER_TICK = 5.0;
    /** Keep the travelling body this far off the world's floor and ceiling. */
    private static final double WORLD_MARGIN = 2.0;
    /** Minimum vertical heading used to steer back inside once past the margin. */
    private static final double CLIMB_OUT = 0.5;
    /** Within this of the margin, a heading toward it is flattened onto the horizontal. */
    private static final double SKIM_BAND = 1.0;
    /** How far ahead of the starting feet the entry disc hangs. */
    private static final double PORTAL_AHEAD = 3.0;
    /** Maximum per-tick step while diving toward the entry disc. */
    private static final double DIVE_MAX_SPEED = 1.2;
    /** How far behind the exit spot the exit disc hangs. */
    private static final double EXIT_SETBACK = 0.6;
    /** Lifetime of an exit mouth that no lane carries. */
    private static final int LONE_EXIT_TICKS = 30;
    /** Lifetime of the entry mouth. */
    private static final int ENTRY_MOUTH_TICKS = 1_025;
    /** Search radius and maximum drop for the safe exit spot. */
    private static final double EXIT_SEARCH_RADIUS = 8.0;
    private static final int EXIT_MAX_DROP = 8;
    /** Minimum distance between the mouths for a lane to open. */
    private static final double MIN_LANE_SPAN = 4.0;
    /** Blocks travelled for a mastery award. */
    private static final int MASTERY_BLOCKS = 100;
    /** Blocks travelled for the tunnel feat. */
    private static final int FEAT_BLOCKS = 300;
    private static final String FEAT_KEY = "velocity_tunnel_300";

    /** Open lanes by owner. */
    private final Map<UUID, TunnelLane> lanes = playerState();

    /** Emergences owed, by caster. Queued on {@link #end}, fired on the next server tick. */
    private final Map<UUID, Emergence> emerging = playerState();

    public SpeedTunnelAbility() {
        super("speed_tunnel", 9, MAX_RUN_TICKS, Input.TOGGLE);
    }

    /** The entry cost is owed only by the press that starts the run; the drain covers the rest. */
    @Override
    public float staminaCost(ServerPlayer caster) {
        // The toggle press that stops a run is free; only a press made while not holding pays
        // ENTER_COST.
        return holding(caster) ? 0f : ENTER_COST;
    }

    @Override
    protected float pressCost() { return ENTER_COST; }

    /** Held while tunnelling, but not while in transit. */
    @Override
    protected boolean heldByViewer(VelocityVisual visual) {
        return visual.tunnelling() && !visual.transit();
    }

    @Override
    protected float drainPerSecond() { return DRAIN_PER_SECOND; }

    @Override
    protected int requiredGear() { return REQUIRED_GEAR; }

    @Override
    public boolean requiresFootingWhenRealistic() { return false; }

    @Override
    public boolean ignoresSealWhileActive() { return true; }

    private static final class Run extends Hold {
        /** Feet where the dive began. */
        private Vec3 entry = Vec3.ZERO;
        private Vec3 last = Vec3.ZERO;
        private Vec3 facing = new Vec3(0, 0, 1);
        /** Flat direction of the dive toward the entry disc. */
        private Vec3 dive = new Vec3(0, 0, 1);
        /** Feet position of the entry disc. */
        private Vec3 portalFeet = Vec3.ZERO;
        /** The entry portal. */
        private VfxEntity portal;
        private int diveTicks;
        private boolean inside;
        /** Distance travelled, for the mastery and feat rewards. */
        private double travelled;
    }

    @Override
    protected Hold newHold() { return new Run(); }

    @Override
    protected boolean begin(ServerPlayer caster, Hold hold) {
        Run run = (Run) hold;
        ServerLevel level = (ServerLevel) caster.level();

        Vec3 dive = Vfx.safeDir(AimUtil.lookFlat(caster));
        run.entry = caster.position();
        run.last = run.entry;
        run.dive = dive;
        // The entry disc hangs 3 blocks ahead along the flat look direction, so the dive stays
        // level.
        run.portalFeet = run.entry.add(dive.scale(PORTAL_AHEAD));
        run.facing = dive;

        // Phase through terrain and fly toward the entry disc.
        TunnelBody.phase(caster);
        TunnelBody.fly(caster);
        VelocityVisualState.setDiving(caster, true);
        run.portal = VelocityFx.wormhole(level, VelocityPalette.of(caster), run.portalFeet, dive,
            VelocityFx.WormholeRole.ENTRY, ENTRY_MOUTH_TICKS);
        // The first dive step runs here with diveTicks at 0. The dive then spans five steps (this
        // one and ticks 1 to 4), and the fifth tick vanishes the body.
        diveStep(caster, run);
        return true;
    }

    @Override
    protected void tick(ServerPlayer caster, Hold hold) {
        Run run = (Run) hold;

        // Losing flight ends the run.
        if (!caster.getAbilities().mayfly) {
            // This ends as RELEASED, not TORN_DOWN, so end still resolves an exit, a lane and
            // rewards.
            stop(caster, End.RELEASED);
            return;
        }
        TunnelBody.phase(caster);

        if (!run.inside) {
            // Dive for five ticks, then vanish into the tunnel.
            if (++run.diveTicks >= 5) vanish(caster, run);
            else diveStep(caster, run);
            return;
        }

        // Distance is summed per tick from actual positions, so turns made while steering count
        // toward rewards.
        Vec3 now = caster.position();
        run.travelled += now.distanceTo(run.last);
        run.last = now;
        drive(caster, run);
    }

    /** Move the body toward the entry disc, spreading the remaining gap over the remaining dive ticks. */
    private static void diveStep(ServerPlayer caster, Run run) {
        // Worked example: at begin the disc is 3 blocks ahead and left is 5, giving a 0.6 step. A
        // body that lags gets larger steps on later ticks, capped at 1.2. left never drops below
        // 1, so there is no division by zero.
        int left = Math.max(1, 5 - run.diveTicks);
        Vec3 toDisc = run.portalFeet.subtract(caster.position());
        Vec3 step = toDisc.scale(1.0 / left);
        // Clamp the step to the dive's maximum speed.
        Vec3 next = step.length() > DIVE_MAX_SPEED ? step.normalize().scale(DIVE_MAX_SPEED) : step;
        caster.setDeltaMovement(next);
        // hurtMarked makes the server send the new velocity to the client.
        caster.hurtMarked = true;
        // Fall distance is reset on every step, so neither the dive nor the tunnel builds up fall
        // damage.
        caster.resetFallDistance();
    }

    private void vanish(ServerPlayer caster, Run run) {
        run.inside = true;
        run.last = caster.position();
        run.facing = Vfx.safeDir(caster.getLookAngle());
        VelocityVisualState.setDiving(caster, false);
        // Hide the body while it travels.
        TunnelBody.hide(caster);
        VelocityFx.tunnelVanish(caster.level(), caster, run.portalFeet, run.dive);
        // Driving in the same tick starts travel along the look direction as soon as the body
        // vanishes.
        drive(caster, run);
    }

    /** Look steers; near the world's floor or ceiling the heading is adjusted by {@link #steer}. */
    private static void drive(ServerPlayer caster, Run run) {
        run.facing = steer(caster, run);
        // 5 blocks per tick is 100 blocks per second at 20 ticks per second.
        caster.setDeltaMovement(run.facing.scale(BLOCKS_PER_TICK));
        caster.hurtMarked = true;
        caster.resetFallDistance();
    }

    private static Vec3 steer(ServerPlayer caster, Run run) {
        Vec3 look = Vfx.safeDir(caster.getLookAngle());
        ServerLevel server = (ServerLevel) caster.level();
        double floor = TeleportUtil.minY(server) + WORLD_MARGIN;
        double ceiling = TeleportUtil.maxY(server) - WORLD_MARGIN;
        double y = caster.getY();
        // Past the margin: force the heading back inside.
        if (y < floor) {
            // Below the floor the vertical part is at least 0.5 before renormalising. For example,
            // looking straight down (0, -1, 0) becomes straight up.
            return Vfx.safeDir(new Vec3(look.x, Math.max(look.y, CLIMB_OUT), look.z));
        }
        if (y > ceiling) {
            return Vfx.safeDir(new Vec3(look.x, Math.min(look.y, -CLIMB_OUT), look.z));
        }
        // Near the margin and heading toward it: skim along the horizontal instead.
        boolean nearFloor = y - floor < SKIM_BAND && look.y < 0;
        boolean nearCeiling = ceiling - y < SKIM_BAND && look.y > 0;
        if (nearFloor || nearCeiling) {
            Vec3 flat = new Vec3(look.x, 0, look.z);
            // Looking straight up or down leaves no horizontal part, so the previous heading is
            // kept.
            return flat.lengthSqr() < 1.0e-6 ? run.facing : flat.normalize();
        }
        return look;
    }

    @Override
    protected void end(ServerPlayer caster, Hold hold, End end) {
        Run run = (Run) hold;
        ServerLevel level = (ServerLevel) caster.level();

        // No emergence is queued on this path, so a torn-down run pays no rewards.
        if (end == End.TORN_DOWN) {
            // Torn down: drop the portal and release the body, with no exit and no lane.
            if (run.portal != null) run.portal.discard();
            TunnelBody.release(caster);
            return;
        }

        if (!run.inside) {
            // Never went under: close the entry mouth.
            VelocityFx.closeWormhole(level, run.portal);
            TunnelBody.release(caster);
            return;
        }

        Vec3 from = caster.position();
        // The last segment since the previous tick is added before rewards are queued.
        run.travelled += from.distanceTo(run.last);
        Vec3 heading = run.facing;

        // Stop phasing before the exit search, so solid ground is treated as solid.
        PhaseState.setServerFull(caster.getUUID(), false);

        // Resolve a safe exit, falling back to the entry point.
        Vec3 dest = safeExit(caster, level, from, run);
        caster.teleportTo(dest.x, dest.y, dest.z);
        caster.setDeltaMovement(Vec3.ZERO);
        caster.hurtMarked = true;
        caster.resetFallDistance();

        // The exit disc hangs just behind the exit spot, facing back along the flat heading.
        Vec3 horizontal = Vfx.safeDir(new Vec3(heading.x, 0, heading.z));
        Vec3 exitFeet = dest.subtract(horizontal.scale(EXIT_SETBACK));
        // Mouths closer than 4 blocks get no lane; the entry mouth is closed instead.
        boolean paired = exitFeet.distanceTo(run.portalFeet) >= MIN_LANE_SPAN;
        // The exit mouth lives longer when a lane will carry it.
        VfxEntity exitMouth = VelocityFx.wormhole(level, VelocityPalette.of(caster), exitFeet,
            horizontal.scale(-1.0), VelocityFx.WormholeRole.EXIT, paired ? 430 : LONE_EXIT_TICKS);

        if (paired) {
            // openLane takes the entry portal and clears run.portal.
            openLane(caster, level, run, exitFeet, horizontal, exitMouth);
        } else {
            // Lone exit: close the entry mouth as well.
            VelocityFx.closeWormhole(level, run.portal);
        }

        // The emergence fires on the next server tick.
        emerging.put(caster.getUUID(), new Emergence(exitFeet, dest, horizontal, run.travelled));
    }

    /**
     * The nearest safe spot around the exit, else the surface above it, else the entry point with a
     * failure message.
     */
    private Vec3 safeExit(ServerPlayer caster, ServerLevel level, Vec3 from, Run run) {
        TeleportUtil.streamIn(level, from);
        Vec3 nearby = TeleportUtil.nearestSafeSpot(caster, from, EXIT_SEARCH_RADIUS, EXIT_MAX_DROP);
        if (nearby != null) return nearby;

        Vec3 ground = TeleportUtil.surfaceSpot(caster, from.x, from.z);
        if (ground != null) {
            caster.displayClientMessage(Component.translatable("awakened.velocity.tunnel_exit_ground"), true);
            return ground;
        }

        fail(caster, "awakened.feedback.velocity_tunnel_exit_unsafe");
        // The entry feet are returned without a safety check here.
        return run.entry;
    }

    /** Release the body, clear momentum, play the emergence and pay out rewards. */
    private void emerge(ServerPlayer caster, Emergence out) {
        ServerLevel level = (ServerLevel) caster.level();
        TunnelBody.release(caster);
        BrawlerLift.coverFall(caster, 60);
        // No stored momentum crosses an emergence.
        Momentum.set(PowerService.data(caster), 0f);
        VelocityPower.momentumSpent(caster);
        PowerService.sync(caster);
        VelocityFx.tunnelEmerge(level, caster, out.discFeet, out.feet, out.heading);
        reward(caster, out.travelled);
    }

    private static final class Emergence {
        private final Vec3 discFeet, feet, heading;
        private final double travelled;
        private int ticks;

        private Emergence(Vec3 discFeet, Vec3 feet, Vec3 heading, double travelled) {
            this.discFeet = discFeet;
            this.feet = feet;
            this.heading = heading;
            this.travelled = travelled;
        }
    }

    /**
     * Replace the caster's previous lane, if any, with one linking the entry and exit mouths. The
     * lane takes over the entry portal.
     */
    private void openLane(ServerPlayer caster, ServerLevel level, Run run, Vec3 exitFeet, Vec3 heading,
                          VfxEntity exitMouth) {
        // The old lane is removed and closed first, so each owner has at most one lane.
        TunnelLane held = lanes.remove(caster.getUUID());
        if (held != null) held.close();
        lanes.put(caster.getUUID(), TunnelLane.open(level, run.portalFeet, run.dive, run.portal, exitFeet, heading, exitMouth));
        // The lane now owns the entry portal. Clearing it here keeps this run from discarding or
        // closing it later.
        run.portal = null;
    }

    private static void reward(ServerPlayer caster, double travelled) {
        // Travel is truncated, so 299.9 blocks counts as 299 and misses the feat. The thresholds
        // are independent, so 300 or more earns both.
        int blocks = (int) travelled;
        if (blocks >= MASTERY_BLOCKS) {
            MasterySystem.award(caster, MasteryReason.SURVIVAL);
        }
        if (blocks >= FEAT_BLOCKS) {
            QuestSystem.feat(caster, FEAT_KEY);
        }
    }

    @Override
    public void serverTick(ServerPlayer caster) {
        super.serverTick(caster);
        Emergence out = emerging.get(caster.getUUID());
        // ticks starts at 0 and reaches 1 on the first check, so the emergence fires on the first
        // serverTick after end, after super.serverTick.
        if (out != null && ++out.ticks >= 1) {
            emerging.remove(caster.getUUID());
            emerge(caster, out);
        }
        TunnelLane lane = lanes.get(caster.getUUID());
        // A lane whose tick returns false is dropped and closed in the same call.
        if (lane != null && !lane.tick()) {
            lanes.remove(caster.getUUID());
            lane.close();
        }
    }

    @Override
    public void clearPlayer(ServerPlayer caster) {
        // A pending emergence fires now, so the body is released and rewards are paid before
        // teardown.
        finishEmerging(caster);
        closeLane(caster);
        super.clearPlayer(caster);
    }

    @Override
    public void onDimensionChange(ServerPlayer caster, ServerLevel from) {
        // Any pending emergence runs and the lane closes before the base class handles the
        // dimension change.
        finishEmerging(caster);
        closeLane(caster);
        super.onDimensionChange(caster, from);
    }

    /** Fire a pending emergence immediately. */
    private void finishEmerging(ServerPlayer caster) {
        Emergence out = emerging.remove(caster.getUUID());
        if (out != null) emerge(caster, out);
    }

    private void closeLane(ServerPlayer caster) {
        TunnelLane held = lanes.remove(caster.getUUID());
        if (held != null) held.close();
    }

    static void closeAllLanes() {
        TunnelLane.closeAll();
    }

    /** Whether the player is currently tunnelling, per its visual state. */
    public static boolean running(Player caster) {
        // A null player counts as not tunnelling.
        return caster != null && VelocityVisualState.of(caster).tunnelling();
    }
}
