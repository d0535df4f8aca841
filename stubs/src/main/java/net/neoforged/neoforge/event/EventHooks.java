package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

/** Stand-in for NeoForge's EventHooks: helpers that post game events. */
public final class EventHooks {
    private EventHooks() {}

    /** Posts FinalizeSpawnEvent for the mob; the group data is handed back unchanged. */
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData data) {
        NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, reason));
        return data;
    }

    /** Whether the entity may change blocks: the stand-in world has no game rules, so mob griefing is on. */
    public static boolean canEntityGrief(ServerLevel level, Entity entity) {
        return true;
    }
}
