package com.fensaro.awakened.content.pyrokinetic.npc;

import com.fensaro.awakened.core.npc.NpcContext;
import com.fensaro.awakened.core.npc.NpcFooting;
import com.fensaro.awakened.core.npc.NpcMove;
import com.fensaro.awakened.core.npc.NpcNav;
import com.fensaro.awakened.core.npc.NpcRead;
import com.fensaro.awakened.core.npc.NpcStep;
import com.fensaro.awakened.core.npc.NpcTactic;
import com.fensaro.awakened.core.npc.NpcTravel;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Evasion for the Pyrokinetic, one tactic with two answers:
 * <ul>
 *   <li>an <b>aiming</b> target (drawing a bow): sidestep off the line, then, with line of sight and no
 *       cooldown, counter with the beam or a fireball.
 *   <li>a <b>rushing</b> target: sidestep while backing off, without a counter.
 * </ul>
 * Without a sidestep spot the footwork flips and the NPC jukes instead.
 */
final class EvadeTactic extends NpcTactic {

    private static final float BOW = 1.8f;
    private static final float RUSH = 1.7f;
    private static final int DRAW_MIN = 4;
    private static final float DRAW_BONUS = 0.25f;
    private static final double BOW_MIN_RANGE = 5.0;
    private static final double RUSH_RANGE = 8.0;

    private static final double HOP = 5.0;                // sidestep distance
    private static final double HOP_BACK_BOW = 0.0;      // aimed bow: no backing off
    private static final double HOP_BACK_RUSH = 0.8;      // rusher: back off while stepping aside
    private static final int JUKE_TICKS = 12;             // length of the sidestep phase

    /** The draw start the cached roll belongs to; a new draw re-rolls, so one draw gets one decision. */
    private int rolledDraw = Integer.MIN_VALUE;
    private boolean readDraw;                 // whether this draw is dodged
    private boolean scoredBow;                // the last score chose the bow answer

    private boolean bow;                      // the threat is an aimed bow
    @Nullable private Vec3 dest;              // the sidestep spot (null = juke fallback)
    private int phase;                        // 0 = sidestep, 1 = counter
    private boolean fired;

    EvadeTactic() {
        super("evade", 0, 20);
    }

    @Override
    public float score(NpcContext ctx) {
        LivingEntity target = ctx.target();
        if (target == null) return 0;
        NpcRead r = ctx.read();
        if (r.aiming() && ctx.lineOfSight() && ctx.distance() > BOW_MIN_RANGE
                && r.useTicks() >= Math.max(DRAW_MIN, ctx.skill().readDelay())) {
            // Roll once per draw: the score is asked every tick, and a fresh roll each time would
            // almost always dodge.
            int drawStart = ctx.npc().tickCount - r.useTicks();
            // drawStart stays the same for every tick of one draw. For example, tick 1000 with 6
            // use ticks and tick 1001 with 7 both give 994, so the roll is not repeated.
            if (drawStart != rolledDraw) {
                rolledDraw = drawStart;
                // The dodge chance is sidestepChance + 0.25; once that reaches 1 or more, every
                // qualifying draw is dodged.
                readDraw = ctx.npc().getRandom().nextFloat() < ctx.skill().sidestepChance() + DRAW_BONUS;
            }
            if (readDraw) {
                scoredBow = true;
                return because("bow-dodge", BOW);
            }
        }
        scoredBow = false;
        // This is also reached when the roll chose not to dodge a draw. A rushing foe is then
        // kited only if the jets are available.
        return r.rushing() && ctx.distance() < RUSH_RANGE && PyroChecks.jetsOk(ctx) ? because("rush-kite", RUSH) : 0;
    }

    @Override
    protected void begin(NpcContext ctx) {
        // Whether this is a bow threat is fixed at begin and decides both the back-off distance
        // and whether a counter follows.
        bow = scoredBow;
        phase = 0;
        fired = false;
        dest = null;
        LivingEntity target = ctx.target();
        if (target != null && PyroChecks.jetsOk(ctx)) {
            // The side is random, and for a bow threat the NPC steps aside without backing off.
            dest = NpcNav.sidestep(ctx.npc(), target, HOP, bow ? HOP_BACK_BOW : HOP_BACK_RUSH,
                    ctx.npc().getRandom().nextBoolean());
        }
        if (dest == null) ctx.npc().npcBrain().footwork().flip();   // no spot found — juke fallback
    }

    @Override
    public NpcStep step(NpcContext ctx) {
        if (phase == 0) {
            // Once cooling, the sidestep spot is dropped and the footwork flipped, so the rest of
            // the phase is a juke.
            if (dest != null && ctx.npc().npcBrain().cooling()) {
                // Cooling down: drop the sidestep spot and juke instead.
                dest = null;
                ctx.npc().npcBrain().footwork().flip();
            }
            // Both sidestep branches last JUKE_TICKS counted from the tactic's start, after which
            // phase 1 begins.
            if (dest != null && age(ctx) < JUKE_TICKS) return NpcStep.travel(dest, NpcTravel.Purpose.DODGE);
            if (dest == null && age(ctx) < JUKE_TICKS) return NpcStep.move(NpcFooting.JUKE);
            phase = 1;
        }
        // Only a bow threat gets a counter, at most one per run, and only with line of sight and
        // no cooldown.
        if (!fired && bow && ctx.lineOfSight() && !ctx.npc().npcBrain().cooling()) {
            // Counter the archer: beam first, fireball as the fallback.
            if (PyroChecks.beamOk(ctx)) return NpcStep.cast("flame_beam", NpcFooting.BAND);
            if (PyroChecks.fireballOk(ctx)) return NpcStep.cast("fireball", NpcFooting.JUKE);
        }
        return NpcStep.DONE;
    }

    @Override
    public void started(NpcContext ctx, NpcMove move) {
        // The jets carried the sidestep: move on to the counter. Any other move is the counter itself.
        if (move.id().equals("fire_jets")) phase = 1;
        else fired = true;
    }

    @Override
    public boolean whileCooling() {
        return true;   // a dodge is a dodge
    }

    @Override
    public int maxTicks() {
        return 40;
    }
}
