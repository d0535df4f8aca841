/*
 * Goals that share a flag all run together here, none is pre-empted by priority, and each running
 * goal ticks on every call; the game's selector locks each flag to one goal and ticks most goals
 * less often.
 */
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** Stand-in for net.minecraft.world.entity.ai.goal.GoalSelector, the host's goal list: keeps goals by priority and ticks them simply. */
public class GoalSelector {
    private final Set<WrappedGoal> goals = new LinkedHashSet<>();
    private final EnumSet<Goal.Flag> disabled = EnumSet.noneOf(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) { goals.add(new WrappedGoal(priority, goal)); }
    public void removeAllGoals(Predicate<Goal> filter) {
        goals.removeIf(w -> {
            if (!filter.test(w.getGoal())) return false;
            if (w.isRunning()) w.stop();
            return true;
        });
    }
    public Set<WrappedGoal> getAvailableGoals() { return goals; }
    public void disableControlFlag(Goal.Flag flag) { disabled.add(flag); }
    public void enableControlFlag(Goal.Flag flag) { disabled.remove(flag); }

    public void tick() {
        List<WrappedGoal> sorted = new ArrayList<>(goals);
        sorted.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal w : sorted) {
            boolean blocked = w.getFlags().stream().anyMatch(disabled::contains);
            if (w.isRunning() && (blocked || !w.canContinueToUse())) w.stop();
            else if (!w.isRunning() && !blocked && w.canUse()) w.start();
            if (w.isRunning()) w.tick();
        }
    }
}
