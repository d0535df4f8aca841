package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

/** Stand-in for NeoForge's EventHooks: helpers that post game events. */
public final class EventHooks {
    private EventHooks() {}

    /** Posts FinalizeSpawnEvent for the mob; unless cancelled, the mob finishes its spawn (its finalizeSpawn), whose group data is handed back. */
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData data) {
        if (NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, reason)).isCanceled()) return data;
        return mob.finalizeSpawn(level, difficulty, reason, data);
    }

    /** Whether the entity may change blocks: the mobGriefing rule (on: the stand-in world has no game rules), as EntityMobGriefingEvent leaves it. */
    public static boolean canEntityGrief(ServerLevel level, Entity entity) {
        return NeoForge.EVENT_BUS.post(new EntityMobGriefingEvent(entity, true)).canGrief();
    }
}
