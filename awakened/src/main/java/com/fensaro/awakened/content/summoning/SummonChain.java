package com.fensaro.awakened.content.summoning;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TraceableEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSplitEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Claims the mobs a minion brings into the world itself, so they answer to the same owner.
 *
 * <p>There is no per-entity spawn callback, so the summoner is reconstructed: a minion is held as
 * "summoning" from its pre-tick to its post-tick, and a mob joining during that span on the same
 * game tick is attributed to it. Reinforcement spawns are excluded.
 */
public final class SummonChain {

    /**
     * These fields are static and shared by every level. The tick checks below keep a stale value
     * from an earlier tick from being used.
     */
    private static Mob summoning;
    private static long summoningTick;
    /** The last mob finalized during the current tick, and whether it spawned as a reinforcement. */
    private static Mob finalized;
    private static boolean finalizedIsHostileSpawn;

    private SummonChain() {
    }

    static void register(IEventBus gameBus) {
        gameBus.addListener(SummonChain::onPreTick);
        gameBus.addListener(SummonChain::onPostTick);
        gameBus.addListener(SummonChain::onFinalizeSpawn);
        gameBus.addListener(SummonChain::onSplit);
    }

    /** Bond {@code child} if the minion currently acting produced it, so it too answers to the owner. */
    static void adoptIfSummonedByMinion(Mob child) {
        Mob summoner = summonerOf(child);
        if (summoner != null) {
            MinionSupport.adopt(summoner, child);
        }
    }

    private static Mob summonerOf(Mob child) {
        // An entity that names its owner is authoritative, so take it and stop.
        if (child instanceof TraceableEntity traceable && traceable.getOwner() != null) {
            // An owned child is never matched against the acting minion. If its owner is not a
            // Mob, such as a player, it is never adopted.
            return traceable.getOwner() instanceof Mob shooter ? shooter : null;
        }
        if (spawnedForItsOwnReasons(child)) {
            return null; // a reinforcement, not an act of summoning
        }
        // The game time must match, so a summoner left set on an earlier tick is never credited.
        return summoning != null && summoningTick == child.level().getGameTime() ? summoning : null;
    }

    /** This mob spawned as a reinforcement — not through the minion acting on a tick. */
    private static boolean spawnedForItsOwnReasons(Mob child) {
        // This compares only against the last finalized mob. It relies on FinalizeSpawnEvent
        // firing before the same mob joins the level.
        return child == finalized && finalizedIsHostileSpawn;
    }

    private static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        finalized = event.getEntity();
        finalizedIsHostileSpawn = event.getSpawnType() == EntitySpawnReason.REINFORCEMENT;
    }

    private static void onPreTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof Mob mob) || mob.level().isClientSide()) {
            return;
        }
        // A summoner left over from an earlier tick is cleared, even when this mob is not a
        // minion.
        if (summoningTick != mob.level().getGameTime()) {
            summoning = null;
        }
        MinionData data = SummonAttachments.minion(mob);
        if (data.isMinion() && !data.conjured()) { // conjured minions are not tracked as summoners
            summoning = mob;
            summoningTick = mob.level().getGameTime();
        }
    }

    private static void onPostTick(EntityTickEvent.Post event) {
        if (!event.getEntity().level().isClientSide()) {
            // Both fields are cleared after every server entity's tick, so only spawns inside a
            // minion's own tick are attributed to it.
            summoning = null;
            finalized = null;
        }
    }

    /** Children of a splitting mob are adopted by their parent's owner. */
    private static void onSplit(MobSplitEvent event) {
        for (Mob child : event.getChildren()) {
            MinionSupport.adopt(event.getParent(), child);
        }
    }
}
