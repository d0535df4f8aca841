package com.fensaro.awakened.core.npc;

/**
 * A rule the brain chooses between.
 *
 * <p>A tactic scores itself against the sensed state; the brain takes the
 * best bid and then advances the chosen tactic one {@link NpcStep} per tick
 * until it finishes, breaks, or runs out of time.</p>
 */
public abstract class NpcTactic {
    private final String id;
    private final int unlockLevel;
    private final int cooldownTicks;

    /**
     * Persists across calls. A score that returns without calling because keeps the previous
     * reason until clearReason runs.
     */
    private String reason = "";

    /** Tick count when the current run began. */
    private int beganAt;

    protected NpcTactic(String id, int unlockLevel, int cooldownTicks) {
        this.id = id;
        this.unlockLevel = unlockLevel;
        this.cooldownTicks = cooldownTicks;
    }

    public final String id() {
        return id;
    }

    public final int unlockLevel() {
        return unlockLevel;
    }

    public final int cooldownTicks() {
        return cooldownTicks;
    }

    /**
     * This tactic's bid; higher wins. Record the reason for the verdict with
     * {@link #because}.
     */
    public abstract float score(NpcContext ctx);

    /** Records why and hands {@code value} back: {@code return because("lost", 0f);}. */
    protected final float because(String why, float value) {
        this.reason = why;
        return value;
    }

    /** The reason recorded by the last {@link #score}. */
    public final String reason() {
        return reason;
    }

    final void clearReason() {
        this.reason = "";
    }

    /**
     * The run begins. Records the start tick and calls {@link #begin}.
     */
    final void startRun(NpcContext ctx) {
        // beganAt is set before begin runs, so age reads 0 inside begin.
        beganAt = ctx.npc().tickCount;
        begin(ctx);
    }

    /** Ticks since this run began. */
    protected final int age(NpcContext ctx) {
        // Before any run has started, beganAt is 0, so this returns the NPC's full tick count.
        return ctx.npc().tickCount - beganAt;
    }

    /** Called when this tactic becomes the current run. */
    protected void begin(NpcContext ctx) {
    }

    /** Advance the run this tick. */
    public abstract NpcStep step(NpcContext ctx);

    /** A cast the kit accepted went out. */
    public void started(NpcContext ctx, NpcMove move) {
    }

    /** True to abandon the run early. */
    public boolean broken(NpcContext ctx) {
        return false;
    }

    public void end(NpcContext ctx) {
    }

    /** The longest a run may last, in ticks. */
    public int maxTicks() {
        // The default is 100 ticks, or five seconds.
        return 100;
    }

    /** What this tactic opens up; empty for nothing. */
    public String opens() {
        return "";
    }

    /** True if the tactic may still be considered during its cooldown. */
    public boolean whileCooling() {
        // By default, a tactic on cooldown is not considered.
        return false;
    }
}
