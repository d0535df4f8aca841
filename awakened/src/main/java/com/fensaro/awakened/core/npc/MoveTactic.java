package com.fensaro.awakened.core.npc;

/**
 * "If this move is worth casting, cast it." One move as a tactic: scores the move's worth and
 * finishes once the move has started.
 */
public class MoveTactic extends NpcTactic {

    private final String move;
    private final float weight;
    /** Reason passed to {@code because}; empty scores without one. */
    private final String why;

    /**
     * Set by started() once this tactic's move begins, and cleared in begin() so each run of the
     * tactic casts again.
     */
    private boolean cast;

    public MoveTactic(String id, String move, int minMastery, float weight, String why) {
        super(id, minMastery, 0);
        this.move = move;
        this.weight = weight;
        this.why = why;
    }

    @Override
    public float score(NpcContext ctx) {
        // Scores 0 while the move isn't ready, so this tactic never wins until it can cast.
        if (!ctx.ready(move)) return 0;
        float v = ctx.moveScore(move) * weight;
        return why.isEmpty() ? v : because(why, v);
    }

    @Override
    protected void begin(NpcContext ctx) {
        cast = false;
    }

    @Override
    public NpcStep step(NpcContext ctx) {
        if (cast) return NpcStep.DONE;

        ctx.moveScore(move);
        return NpcStep.cast(move, NpcFooting.BAND);
    }

    @Override
    public void started(NpcContext ctx, NpcMove started) {
        // Only this tactic's own move counts as started; any other move starting leaves it
        // waiting.
        if (started.id().equals(move)) cast = true;
    }

    @Override
    public int maxTicks() {
        return 40;
    }
}
