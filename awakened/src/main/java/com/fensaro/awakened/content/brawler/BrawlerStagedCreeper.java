package com.fensaro.awakened.content.brawler;

import com.fensaro.awakened.mixin.CreeperFuseAccessor;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * The dojo's creeper: a vanilla creeper, spawned already lit, whose explosion hurts entities but breaks no blocks.
 */
final class BrawlerStagedCreeper {

    /** How long a vanilla creeper swells before it explodes. */
    private static final int VANILLA_FUSE_TICKS = 30;

    /** Ids of the creepers lit here whose explosions should leave blocks alone. */
    private static final Set<Integer> LIT = ConcurrentHashMap.newKeySet();

    private BrawlerStagedCreeper() {}

    static void register(IEventBus gameBus) {
        gameBus.addListener(BrawlerStagedCreeper::onDetonate);
    }

    /**
     * Spawns a lit, AI-less, persistent creeper at {@code at} in the target's level. A {@code fuseLeft} between 0 and
     * the vanilla fuse length seeds the swell so that only that many ticks remain; otherwise the full fuse runs.
     */
    static Creeper light(LivingEntity target, Vec3 at, int fuseLeft) {
        ServerLevel level = (ServerLevel) target.level();
        Creeper creeper = new Creeper(EntityType.CREEPER, level);
        creeper.setPos(at.x, at.y, at.z);
        creeper.setNoAi(true);
        creeper.setPersistenceRequired();
        creeper.ignite();
        // Example: a fuseLeft of 10 seeds the swell at 20, so 10 ticks remain. A value of 0 or 30
        // and above keeps the full fuse.
        if (fuseLeft > 0 && fuseLeft < VANILLA_FUSE_TICKS
                && creeper instanceof CreeperFuseAccessor fuse) {
            fuse.awakened$setSwell(VANILLA_FUSE_TICKS - fuseLeft);
            // The old swell is set too, so the swelling does not jump between frames.
            fuse.awakened$setOldSwell(VANILLA_FUSE_TICKS - fuseLeft);
        }
        level.addFreshEntity(creeper);
        LIT.add(creeper.getId());
        return creeper;
    }

    /** Drops a creeper from {@link #LIT} without it having exploded. */
    static void forget(Entity entity) {
        LIT.remove(entity.getId());
    }

    /** Server stop: forget every lit creeper. */
    static void clearAll() {
        LIT.clear();
    }

    /** An explosion from one of our lit creepers keeps its entity damage but breaks no blocks. */
    private static void onDetonate(ExplosionEvent.Detonate event) {
        // Exits early in the common case where no staged creeper is lit.
        if (LIT.isEmpty()) return;
        Entity source = event.getExplosion().getDirectSourceEntity();
        // Removing the id here handles each creeper's explosion only once, and other explosions
        // are left alone.
        if (source == null || !LIT.remove(source.getId())) return;
        // Only the block list is emptied, so entity damage and knockback still apply.
        if (!event.getAffectedBlocks().isEmpty()) event.getAffectedBlocks().clear();
    }
}
