package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.event.entity.EntityEvent;

/** Stand-in for NeoForge's MobSpawnEvent: a mob is about to spawn. */
public abstract class MobSpawnEvent extends EntityEvent {
    private final Mob mob;
    private final ServerLevelAccessor level;

    protected MobSpawnEvent(Mob mob, ServerLevelAccessor level) {
        super(mob);
        this.mob = mob;
        this.level = level;
    }

    @Override
    public Mob getEntity() { return mob; }
    public ServerLevelAccessor getLevel() { return level; }

    /** Asks whether the spot is fine; listeners may force success or failure. */
    public static class PositionCheck extends MobSpawnEvent {
        private final EntitySpawnReason spawnType;
        private Result result = Result.DEFAULT;

        /**
         * The spawner is dropped, unlike NeoForge, which keeps it for getSpawner.
         */
        public PositionCheck(Mob mob, ServerLevelAccessor level, EntitySpawnReason spawnType, Object spawner) {
            super(mob, level);
            this.spawnType = spawnType;
        }

        public EntitySpawnReason getSpawnType() { return spawnType; }
        public Result getResult() { return result; }
        public void setResult(Result result) { this.result = result; }

        public enum Result { SUCCEED, DEFAULT, FAIL }
    }
}
