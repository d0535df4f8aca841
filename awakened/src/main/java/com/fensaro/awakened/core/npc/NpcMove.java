package com.fensaro.awakened.core.npc;

/**
 * One typed move in an NPC's repertoire: an id, the level it unlocks at, a distance
 * band and a cooldown, plus scoring and the per-tick logic that runs it.
 *
 * <p>{@link #score} picks between moves; {@link #tick} reports when the move is done.</p>
 */
public abstract class NpcMove {

    private final String id;
    private final int unlockLevel;
    private final double minRange;
    private final double maxRange;
    private final int cooldownTicks;

    /**
     * No ordering check: if minRange exceeds maxRange, inRange is never true.
     */
    protected NpcMove(String id, int unlockLevel, double minRange, double maxRange, int cooldownTicks) {
        this.id = id;
        this.unlockLevel = unlockLevel;
        this.minRange = minRange;
        this.maxRange = maxRange;
        this.cooldownTicks = cooldownTicks;
    }

    public final String id() {
        return id;
    }

    public final int unlockLevel() {
        return unlockLevel;
    }

    public final double minRange() {
        return minRange;
    }

    public final double maxRange() {
        return maxRange;
    }

    /** Per-use cooldown, in ticks. */
    public final int cooldownTicks() {
        return cooldownTicks;
    }

    /** Stamina drained per use. 0 = free. */
    public abstract float staminaCost();

    /** The balance key for this move. */
    public abstract String balanceKey();

    /** Whether the move needs line of sight to its target; true by default. */
    public boolean needsLineOfSight() {
        return true;
    }

    /** Whether the target distance lies within [{@link #minRange}, {@link #maxRange}]. */
    public boolean inRange(NpcContext ctx) {
        // Both ends are inclusive.
        return ctx.distance() >= minRange && ctx.distance() <= maxRange;
    }

    /** Readiness check before {@link #start}; true by default. */
    public boolean canStart(NpcContext ctx) {
        return true;
    }

    /** Utility at the current situation ({@code <= 0} = not worth it now). */
    public abstract float score(NpcContext ctx);

    /** Whether the move is worth using now: a positive {@link #score}. */
    public boolean usable(NpcContext ctx) {
        // Range, line of sight and canStart are not checked here, only the score.
        return score(ctx) > 0;
    }

    /** Commit to the move. */
    public abstract void start(NpcContext ctx);

    /** One tick of the move. {@code true} = done. */
    public abstract boolean tick(NpcContext ctx);

    /** Restore stance; clears the NPC's clip by default. */
    public void stop(NpcContext ctx, boolean interrupted) {
        // Runs for both finished and interrupted moves, and the flag tells them apart.
        ctx.npc().clearClip();
    }

    /** Speed multiplier for footwork while the move runs; 1.0 by default. */
    public double footworkWhileRunning() {
        return 1.0;
    }

    /** Whether sidesteps are allowed while the move runs: by default, whenever the
     * footwork multiplier is positive. */
    public boolean allowsSidestep() {
        // A move that sets footworkWhileRunning to 0 also disallows sidesteps unless it overrides
        // this too.
        return footworkWhileRunning() > 0;
    }

    /** Whether this is a committed move; false by default. */
    public boolean committed() {
        return false;
    }
}
