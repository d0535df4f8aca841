/*
 * Public entry point for temporary terrain carving. register puts the ledger attachment on the mod
 * bus. It puts the scheduler, player-edit tracking and the old-config migration listener on the
 * game bus, and hides the three config keys. carve resolves a plan through PlanResolver and hands
 * it to TerrainScheduler with the visual-only flag as it stands at that call. The block-breaking
 * mode is read from config on every query, never cached here.
 */
package com.fensaro.awakened.core.terrain;

import com.fensaro.awakened.Config;
import com.fensaro.awakened.core.AwakenedConfigs;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Entry point for temporary terrain carving.
 */
public final class TempTerrain {
    /** Largest number of blocks one plan may hold. */
    public static final int MAX_PLAN_BLOCKS = 262_144;

    private TempTerrain() {
    }

    public static void register(IEventBus modBus, IEventBus gameBus) {
        TerrainLedger.register(modBus);
        TerrainScheduler.register(gameBus);
        PlayerEdits.register(gameBus);
        gameBus.addListener(TempTerrain::adoptOldVisualOnlyKey);
        AwakenedConfigs.hide(Config.BLOCK_BREAKING,
                Config.OLD_RUIN_VISUAL_ONLY_TERRAIN,
                Config.OLD_ALLOW_TERRAIN_DAMAGE);
    }

    /** The configured block-breaking mode; before the config has loaded, the default. */
    public static BlockBreaking breaking() {
        // Until the spec is loaded the config value cannot be read, so RESTORE is assumed.
        return Config.SPEC.isLoaded() ? Config.BLOCK_BREAKING.get() : BlockBreaking.RESTORE;
    }

    /** True when block breaking is OFF: carves remove no block. */
    public static boolean visualOnly() {
        return breaking() == BlockBreaking.OFF;
    }

    /** True when block breaking is PERMANENT: carved blocks are not restored. */
    public static boolean permanent() {
        return breaking() == BlockBreaking.PERMANENT;
    }

    /**
     * Carries the old boolean keys over to the block-breaking mode and resets them.
     */
    private static void adoptOldVisualOnlyKey(ServerStartedEvent event) {
        // The old visual-only key wins when both are true, giving OFF. Only the damage key true
        // gives PERMANENT, and neither true gives null.
        BlockBreaking old = Config.OLD_RUIN_VISUAL_ONLY_TERRAIN.get() ? BlockBreaking.OFF
                : Config.OLD_ALLOW_TERRAIN_DAMAGE.get() ? BlockBreaking.PERMANENT : null;
        // The callback writes both old keys to false, so a later server start reads null from
        // them.
        AwakenedConfigs.adopt(Config.BLOCK_BREAKING, old, event.getServer(), () -> {
            AwakenedConfigs.write(Config.OLD_RUIN_VISUAL_ONLY_TERRAIN, false, event.getServer());
            AwakenedConfigs.write(Config.OLD_ALLOW_TERRAIN_DAMAGE, false, event.getServer());
        });
    }

    /** Carves the plan without precomputed reads. */
    public static Handle carve(ServerLevel level, @Nullable ServerPlayer actor, CarvePlan plan) {
        return carve(level, actor, plan, null);
    }

    /**
     * Resolves the plan, then starts removing it.
     */
    public static Handle carve(ServerLevel level, @Nullable ServerPlayer actor, CarvePlan plan,
                               @Nullable CarveReads reads) {
        // The visual-only flag is taken at this moment, so a later config change leaves carves
        // already started alone.
        return TerrainScheduler.start(level, PlanResolver.resolve(level, actor, plan, reads), plan, visualOnly());
    }

    /** Creates reads that can be passed to {@code carve}. */
    public static CarveReads reads(ServerLevel level, @Nullable ServerPlayer actor) {
        return new CarveReads(level, actor);
    }

    /**
     * True for the edit-check events this module's own {@link TerrainProtection} fires.
     */
    public static boolean isProbe(Event event) {
        // Lets other event listeners tell this module's own edit-check probes apart from real
        // edits.
        return event instanceof TerrainProtection.Probe;
    }
}
