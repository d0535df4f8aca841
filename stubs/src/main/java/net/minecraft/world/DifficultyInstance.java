package net.minecraft.world;

/** Stand-in for net.minecraft.world.DifficultyInstance, the host's class of that name: only what the mod calls. */
public class DifficultyInstance {
    private final Difficulty base;

    public DifficultyInstance(Difficulty base, long dayTime, long chunkInhabitedTime, float moonPhase) { this.base = base; }

    public Difficulty getDifficulty() { return base; }
}
