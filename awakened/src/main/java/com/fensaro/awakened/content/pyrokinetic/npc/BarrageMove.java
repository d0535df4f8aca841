package com.fensaro.awakened.content.pyrokinetic.npc;

import com.fensaro.awakened.content.pyrokinetic.BarrageEngine;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.npc.NpcCaster;
import com.fensaro.awakened.core.npc.NpcContext;
import com.fensaro.awakened.core.npc.NpcMove;
import com.fensaro.awakened.core.npc.PoweredNpc;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A barrage for the NPC. The cadence is the engine's own ({@link BarrageEngine}); each billed tick drains
 * stamina, and the move ends when it can't afford the next one.
 *
 * <p><b>The blind strafe.</b> With line of sight broken but the last-known point fresh, the AI fires at
 * that point. Such a stream stops once the target is back in sight at a comfortable range.
 *
 * <p><b>Point-blank.</b> Inside {@link #TOO_CLOSE} the move refuses to start ({@code canStart}=false) and
 * cuts an already-open stream ({@code tick}→false).
 */
final class BarrageMove extends NpcMove {

    private static final double MIN_RANGE = 8.0;
    private static final double MAX_RANGE = 28.0;
    private static final int COOLDOWN = 140;

    private static final double TOO_CLOSE = 7.0;             // refuse to start, cut the stream
    private static final int COVER_MEMORY = 100;             // ticks since last contact for the blind strafe

    private static final int VOLLEY_MIN = 40;                // volley length at the unlock level
    private static final int VOLLEY_MAX = 60;                // volley length five levels past it
    private static final int BUNCH = 2;                      // hostiles crowding the impact point
    private static final double BUNCH_RADIUS = 4.0;
    private static final double CAMPER_SPEED = 0.06;         // held-ground detection
    private static final double CAMPER_RANGE = 12.0;

    private static final float COVER_SCORE = 1.8f;
    private static final float BUNCH_SCORE = 1.4f;
    private static final float CAMPER_SCORE = 0.6f;
    /** The AI backs off above this strain. */
    private static final float HOT_STRAIN = 0.85f;
    /** The AI won't use the move below this stamina. */
    private static final float LOW_STAMINA = 0.30f;

    // The range band in which a blind stream ends once the target is seen again.
    private static final double OPEN_MIN = 6.0;
    private static final double OPEN_MAX = 18.0;
    private static final int LEAD_TICKS = 28;
    private static final double MAX_LEAD = 2.5;
    private static final float TURN = 12.0f;

    @Nullable private BarrageEngine.Volley volley;
    private int age, limit;
    private boolean coverShot;                               // this stream started without tracking the target

    BarrageMove() {
        super("barrage", 7, MIN_RANGE, MAX_RANGE, COOLDOWN);
    }

    @Override public float staminaCost() { return 6.0f; }
    @Override public String balanceKey() { return BarrageEngine.BALANCE_KEY; }
    @Override public boolean needsLineOfSight() { return false; }   // blind shots are the point
    @Override public double footworkWhileRunning() { return 0.25; }

    /** Range is measured to the aim point rather than to the target. */
    @Override
    public boolean inRange(NpcContext ctx) {
        // Range is measured to the led or remembered aim point. If no point can be formed, the
        // move is out of range.
        Vec3 point = aimPoint(ctx);
        if (point == null) return false;
        double d = ctx.npc().position().distanceTo(point);
        return d >= minRange() && d <= maxRange();
    }

    @Override
    public boolean canStart(NpcContext ctx) {
        Vec3 point = aimPoint(ctx);
        // TOO_CLOSE is measured to the target itself, not to the aim point.
        if (point == null || ctx.distance() < TOO_CLOSE) return false;
        // Room check at the engine's own muzzle — aim is held only for the query.
        NpcCaster caster = ctx.caster();
        // The aim is held only so the engine can check for room at its muzzle. It is cleared again
        // right after, so a mere query leaves no held aim behind.
        caster.holdAim(point);
        boolean room = BarrageEngine.hasRoom(caster);
        caster.holdAim(null);
        return room;
    }

    @Override
    public boolean usable(NpcContext ctx) {
        return ctx.target() != null
                && ctx.strain() < HOT_STRAIN
                && ctx.stamina() >= LOW_STAMINA
                && ctx.distance() >= TOO_CLOSE;
    }

    @Override
    public float score(NpcContext ctx) {
        LivingEntity target = ctx.target();
        if (!usable(ctx) || target == null) return 0;
        if (!ctx.lineOfSight()) {
            // The blind strafe: last contact is fresh — fire at the last-known point.
            return ctx.lastSeenPos() != null
                    && ctx.unseenTicks() <= COVER_MEMORY
                    ? COVER_SCORE : 0;
        }
        if (ctx.hostilesNear(target.position(), BUNCH_RADIUS) >= BUNCH) return BUNCH_SCORE;
        // This targets a foe that is nearly standing still at 12 blocks or more.
        if (ctx.targetSpeed() < CAMPER_SPEED && ctx.distance() >= CAMPER_RANGE) return CAMPER_SCORE;
        return 0;
    }

    @Override
    public void start(NpcContext ctx) {
        // This flag is fixed for the whole stream. A stream that started while tracking never ends
        // through the blind-stream rule.
        coverShot = !ctx.tracking();
        volley = new BarrageEngine.Volley();
        age = 0;
        // Volley length grows with mastery. At or below the unlock level t is 0, giving 40; two
        // levels past it t is 0.4, giving 48; five or more levels past it gives 60.
        float t = Mth.clamp((ctx.npc().mastery() - unlockLevel()) / 5f, 0.0f, 1.0f);
        limit = Math.round(Mth.lerp(t, VOLLEY_MIN, VOLLEY_MAX));   // volley length grows with mastery
        // Aim is held before the engine opens the volley.
        aim(ctx);
        BarrageEngine.open(ctx.caster());
        ctx.npc().showClip(PyroNpcKit.BARRAGE);
    }

    @Override
    public boolean tick(NpcContext ctx) {
        PoweredNpc npc = ctx.npc();
        if (volley == null) return false;
        // Because age is incremented first, the stream bills at most `limit` ticks and ends on
        // tick limit + 1.
        if (++age > limit) return false;

        // Losing any credible aim point ends the stream.
        if (!aim(ctx)) return false;
        if (ctx.strain() >= 1.0f) return false;

        // The target walked point-blank mid-stream: stop.
        if (ctx.target() != null && ctx.distance() < TOO_CLOSE) return false;
        // A blind stream ends once the target is seen again in fighting range.
        if (coverShot && ctx.lineOfSight() && ctx.distance() >= OPEN_MIN && ctx.distance() <= OPEN_MAX) return false;

        // Check the meter right before the engine tick.
        if (!npc.stamina().canAfford(0.6f, balanceKey())) return false;
        switch (BarrageEngine.tick(ctx.caster(), volley)) {
            case END -> { return false; }
            case BILL -> npc.stamina().drain(0.6f, balanceKey(),
                    npc.level().getGameTime());
            default -> {}   // a throttled tick bills nothing
        }
        return true;
    }

    @Override
    public void stop(NpcContext ctx, boolean interrupted) {
        // The engine is closed only if a volley is open, but the held aim is cleared on every
        // stop.
        if (volley != null) {
            BarrageEngine.close(ctx.caster());
            volley = null;
        }
        ctx.caster().holdAim(null);
        super.stop(ctx, interrupted);
    }

    // ---- aim ---------

    /** Holds aim at {@link #aimPoint} and turns the body toward it. Returns false when no point can be
     *  formed. */
    private static boolean aim(NpcContext ctx) {
        Vec3 point = aimPoint(ctx);
        if (point == null) return false;
        ctx.caster().holdAim(point);
        ctx.npc().aimAt(point, TURN);
        return true;
    }

    /**
     * Where the barrage impacts: the tracked target's position led by its horizontal velocity (capped at
     * {@link #MAX_LEAD}), or the last-seen point while it is recent, grounded when possible. Null = no
     * credible point.
     */
    @Nullable
    private static Vec3 aimPoint(NpcContext ctx) {
        LivingEntity target = ctx.target();
        Vec3 spot;
        if (target != null && ctx.tracking()) {
            // Lead scales with skill. For example, accuracy 0.5 gives 14 ticks; at a horizontal
            // speed of 0.2 that means 2.8 blocks of lead, cut to 2.5 by the cap.
            double lead = LEAD_TICKS * ctx.skill().leadAccuracy();
            Vec3 vel = ctx.targetVelocity();
            Vec3 ahead = new Vec3(vel.x * lead, 0.0, vel.z * lead);
            // Squared lengths are compared to avoid a square root. Normalising and then scaling
            // keeps the lead's direction and trims only its length.
            if (ahead.lengthSqr() > MAX_LEAD * MAX_LEAD) {
                ahead = ahead.normalize().scale(MAX_LEAD);
            }
            spot = target.position().add(ahead);
        } else if (ctx.lastSeenPos() != null && ctx.unseenTicks() <= 160) {
            spot = ctx.lastSeenPos();
        } else return null;   // no target to track and the memory is stale
        ServerLevel level = ctx.caster().level();
        // The ground search starts one block above the spot. If no ground is found, the raw spot
        // is used.
        return AimUtil.groundedPositionIfFound(level, spot.add(0.0, 1.0, 0.0)).orElse(spot);
    }
}
