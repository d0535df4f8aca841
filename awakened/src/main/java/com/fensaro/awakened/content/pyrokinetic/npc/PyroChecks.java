package com.fensaro.awakened.content.pyrokinetic.npc;

import com.fensaro.awakened.core.npc.NpcContext;

/**
 * Conditions shared by the pyrokinetic NPC's tactics, kept in one place so each has a single tunable.
 */
final class PyroChecks {
    /**
     * The beam needs heat below three quarters of the vent threshold and at least 0.3 stamina.
     */
    private static final float BEAM_STRAIN = 0.75f, BEAM_STAMINA = 0.3f;
    /**
     * Both ends of the range band are inclusive, so a target at exactly 6 or 18 blocks qualifies.
     */
    private static final double BEAM_MIN = 6, BEAM_MAX = 18;
    /** Stamina fraction below which she holds back while a big move is still available. */
    private static final float SAVE = 0.45f;

    private PyroChecks() {
    }

    /** Beam is ready, the target is seen, heat and stamina allow it, and the range fits. */
    static boolean beamOk(NpcContext ctx) {
        return ctx.ready(PyroNpcKit.BEAM_ID) && ctx.lineOfSight()
                && ctx.strain() < BEAM_STRAIN && ctx.stamina() >= BEAM_STAMINA
                && ctx.distance() >= BEAM_MIN && ctx.distance() <= BEAM_MAX;
    }

    /** Fireball is ready, the target is seen, and the heat headroom holds at least one more throw. */
    static boolean fireballOk(NpcContext ctx) {
        return ctx.ready(PyroNpcKit.FIREBALL_ID) && ctx.lineOfSight()
                && PyroNpcKit.throwsLeft(ctx) >= 1;
    }

    /** Low on stamina while the beam or the barrage is off cooldown. */
    static boolean saving(NpcContext ctx) {
        return ctx.stamina() < SAVE
                && (offCooldown(ctx, PyroNpcKit.BEAM_ID) || offCooldown(ctx, PyroNpcKit.BARRAGE_ID));
    }

    /**
     * Asks the brain only about the cooldown, not the fuller readiness check that ctx.ready makes.
     */
    private static boolean offCooldown(NpcContext ctx, String move) {
        return ctx.npc().npcBrain().offCooldown(move);
    }

    /** Jets are ready and there is strain room and stamina for them. */
    static boolean jetsOk(NpcContext ctx) {
        // Jets keep working at up to 0.95 strain and 0.2 stamina, so she can still move when she
        // is too hot or tired to beam.
        return ctx.ready(PyroNpcKit.JETS_ID)
                && ctx.strain() < 0.95f && ctx.stamina() >= 0.2f;
    }
}
