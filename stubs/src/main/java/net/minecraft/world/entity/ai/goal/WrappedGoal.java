package net.minecraft.world.entity.ai.goal;

/** Stand-in for net.minecraft.world.entity.ai.goal.WrappedGoal, the host's goal with its priority and running state. */
public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) { this.priority = priority; this.goal = goal; }

    public Goal getGoal() { return goal; }
    public int getPriority() { return priority; }
    public boolean isRunning() { return running; }
    @Override public boolean canUse() { return goal.canUse(); }
    @Override public boolean canContinueToUse() { return goal.canContinueToUse(); }
    /**
     * Unlike the game's, start and stop skip the running check, so a repeated call reaches the
     * goal again.
     */
    @Override public void start() { running = true; goal.start(); }
    @Override public void stop() { running = false; goal.stop(); }
    @Override public void tick() { goal.tick(); }
    @Override public java.util.EnumSet<Flag> getFlags() { return goal.getFlags(); }
}
