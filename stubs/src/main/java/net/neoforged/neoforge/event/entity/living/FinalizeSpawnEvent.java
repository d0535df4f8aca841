package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.ICancellableEvent;

/** Stand-in for NeoForge's FinalizeSpawnEvent: a mob finishes spawning. */
public class FinalizeSpawnEvent extends MobSpawnEvent implements ICancellableEvent {
    private final EntitySpawnReason spawnType;

    /**
     * Unlike NeoForge, no difficulty, position or spawn data are carried.
     */
    public FinalizeSpawnEvent(Mob mob, ServerLevelAccessor level, EntitySpawnReason spawnType) {
        super(mob, level);
        this.spawnType = spawnType;
    }

    public EntitySpawnReason getSpawnType() { return spawnType; }
}
