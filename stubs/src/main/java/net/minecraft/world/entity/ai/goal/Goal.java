package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/** Stand-in for net.minecraft.world.entity.ai.goal.Goal, the host's AI goal: a condition and a per-tick action. */
public abstract class Goal {
    private EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();
    public boolean canContinueToUse() { return canUse(); }
    public boolean isInterruptable() { return true; }
    public void start() {}
    public void stop() {}
    public boolean requiresUpdateEveryTick() { return false; }
    public void tick() {}
    public void setFlags(EnumSet<Flag> flags) { this.flags = EnumSet.copyOf(flags); }
    public EnumSet<Flag> getFlags() { return flags; }

    public enum Flag { MOVE, LOOK, JUMP, TARGET }
}
