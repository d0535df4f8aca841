package com.fensaro.awakened.content.pyrokinetic.npc;

import com.fensaro.awakened.core.npc.NpcContext;
import com.fensaro.awakened.core.npc.NpcFooting;
import com.fensaro.awakened.core.npc.NpcMove;
import com.fensaro.awakened.core.npc.NpcStep;
import com.fensaro.awakened.core.npc.NpcTactic;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Burn the target with the flame beam. Scores well while the target's sideways sweep stays within the
 * NPC's turn rate and falls off as the sweep outpaces it. Steps the {@code flame_beam} move.
 */
final class BurnTactic extends NpcTactic {

    private static final float BASE = 1.05f;
    /** Sweep/turn ratio below which the beam keeps up fully, and above which it can't. */
    private static final double TRACK = 0.6;
    private static final double LOSE = 1.0;
    /** Score scale once the target outruns the beam. */
    private static final float OUTRUN = 0.35f;
    /** A finishing burn on a low-health target. */
    private static final float FINISH = 1.5f;
    private static final float FINISH_HEALTH = 0.35f;
    /** A target rushing in close is left to other answers. */
    private static final double RUSH_CLOSING = 0.12;
    private static final double RUSH_RANGE = 9.0;

    private boolean cast;

    BurnTactic() {
        super("burn", 3, 0);
    }

    @Override
    public float score(NpcContext ctx) {
        LivingEntity target = ctx.target();
        if (target == null || !PyroChecks.beamOk(ctx)) return 0;
        // A foe closing fast inside 9 blocks gets 0 here, so other tactics answer it.
        if (ctx.distance() < RUSH_RANGE && ctx.read().closing() >= RUSH_CLOSING) return 0;
        double sweep = sweepDegPerTick(ctx, target);
        // The floor of 0.1 keeps the ratio finite when the turn rate is 0.
        double leash = Math.max(0.1, ctx.skill().turnDegPerTick());
        double t = sweep / leash;                     // >1: the target sweeps faster than the NPC turns
        if (t >= 1.0) return BASE * OUTRUN;
        // The finishing score applies only while the beam fully keeps up (t ≤ 0.6).
        if (t <= TRACK && ctx.read().healthFraction() < FINISH_HEALTH) {
            return because("burn-low", FINISH);       // finish a low-health foe
        }
        if (t <= TRACK) return BASE;
        // Between 0.6 and 1.0 the score falls linearly. For example, t = 0.8 gives frac 0.5 and a
        // score of 1.05 × (1 − 0.5 × 0.65) ≈ 0.71. This meets BASE × OUTRUN = 0.3675 at t = 1, so
        // the curve has no jump.
        double frac = (t - TRACK) / (LOSE - TRACK);
        return BASE * (float) (1.0 - frac * (1.0 - OUTRUN));
    }

    /** Degrees the target traverses per tick, as seen from the caster — velocity's sideways component over
     * the range. Approach/retreat carry no bearing change; pure circle-strafe does. */
    private static double sweepDegPerTick(NpcContext ctx, LivingEntity target) {
        Vec3 toTarget = new Vec3(target.getX() - ctx.npc().getX(), 0.0, target.getZ() - ctx.npc().getZ());
        double len = toTarget.length();
        // The target is on top of the NPC with no bearing to sweep, and this also avoids dividing
        // by zero.
        if (len < 0.001) return 0;
        Vec3 v = ctx.targetVelocity();
        // The 2D cross product with the unit direction gives the sideways speed, ignoring vertical
        // motion.
        double side = Math.abs(v.x * (-toTarget.z) + v.z * toTarget.x) / len;   // |v × dir| (perp component)
        // Sideways speed over range gives radians per tick. For example, 0.3 blocks per tick
        // sideways at 10 blocks is 0.03 rad, about 1.7°.
        return Math.toDegrees(side / len);
    }

    @Override
    protected void begin(NpcContext ctx) {
        cast = false;
    }

    @Override
    public NpcStep step(NpcContext ctx) {
        // The beam is asked for once. After `started` fires, the tactic reports DONE.
        return cast ? NpcStep.DONE : NpcStep.cast("flame_beam", NpcFooting.BAND);
    }

    @Override
    public void started(NpcContext ctx, NpcMove move) {
        cast = true;
    }

    @Override
    public String opens() {
        return "flame_beam";
    }

    @Override
    public int maxTicks() {
        return 30;
    }
}
