package com.fensaro.awakened.core.terrain;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

/**
 * Public entry points of the temporary terrain engine.
 */
public final class TempTerrain {
    /** The largest number of blocks a plan may hold. */
    public static final int MAX_PLAN_BLOCKS = 16 * 16 * 1024;

    private TempTerrain() {}

    public static void register(IEventBus modBus, IEventBus gameBus) {
        // The ledger hooks the mod bus; scheduling and edit tracking hook the game bus.
        TerrainLedger.register(modBus);
        TerrainScheduler.register(gameBus);
        PlayerEdits.register(gameBus);
    }

    /** Resolves and starts a carve. */
    public static Handle carve(ServerLevel level, @Nullable ServerPlayer actor, CarvePlan plan) {
        return carve(level, actor, plan, null);
    }

    /** Resolves and starts a carve, using {@code reads} when they were made for this level and actor. */
    public static Handle carve(
        ServerLevel level, @Nullable ServerPlayer actor, CarvePlan plan, @Nullable CarveReads reads
    ) {
        // The plan is resolved against the world at the moment of this call, not when the carve
        // later runs.
        return TerrainScheduler.start(level, PlanResolver.resolve(level, actor, plan, reads), plan);
    }

    /** Builds the reads a carve resolves against. */
    public static CarveReads reads(ServerLevel level, @Nullable ServerPlayer actor) {
        // Built once and passed to carve, these are reused as long as the level and actor match.
        return new CarveReads(level, actor);
    }

    /** Whether an event is a {@link TerrainProtection.Probe}. */
    public static boolean isProbe(Event event) {
        return event instanceof TerrainProtection.Probe;
    }
}
