/*
 * Adds NPCs to the overworld near survival players, on a timer and by chance. Each overworld level
 * gets its own instance, and its countdown paces the sweeps. In a sweep, run skips any player who
 * is a spectator, in creative, or already near an NPC, then rolls the configured chance. On
 * success, trySpawn picks one weighted kit and tries up to six spots. pickSpot rejects any spot
 * that is not ticking, outdoors and standable, or that lies close to a player or in this player's
 * view. spawn then places the entity, checks collision and the position event, finalises it and
 * adds it.
 */
package com.fensaro.awakened.core.npc;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.level.ModifyCustomSpawnersEvent;

/**
 * Spawns NPCs in the overworld near players, behind them and out of their
 * sight, and never too close to any player.
 */
public final class NpcSpawner implements CustomSpawner {
    /** Spots tried per player per sweep. */
    private static final int ATTEMPTS = 6;
    /** Degrees either side of directly behind the player. */
    private static final float BEHIND_SPREAD_DEG = 100;
    /** Minimum dot product with the look direction for a spot to count as in front. */
    private static final double FRONT_DOT = 0.2;
    /** Minimum distance between a spawn spot and any player. */
    private static final double MIN_PLAYER_GAP = 24;
    /**
     * Height above the spot's feet that inView aims its sight line at.
     */
    private static final double EYE = 1.6;

    /**
     * Starts at zero, so the first tick that passes the gates runs a sweep at once. Ticks rejected
     * by the gates do not count down, so a paused or peaceful world stops the timer.
     */
    private int countdown;

    /**
     * Instances are made only through onModifySpawners.
     */
    private NpcSpawner() {
    }

    static void register(IEventBus gameBus) {
        gameBus.addListener(NpcSpawner::onModifySpawners);
    }

    private static void onModifySpawners(ModifyCustomSpawnersEvent event) {
        // Only the overworld.
        if (event.getLevel().dimension() == Level.OVERWORLD) {
            event.addCustomSpawner(new NpcSpawner());
        }
    }

    @Override
    public void tick(ServerLevel level, boolean spawnEnemies) {
        // The spawn count from run is dropped here.
        run(level, spawnEnemies);
    }

    private int run(ServerLevel level, boolean spawnEnemies) {
        if (!spawnEnemies || !NpcConfig.enabled() || level.getDifficulty() == Difficulty.PEACEFUL) {
            return 0;
        }
        // With an interval of 200, a sweep resets this to 200, and the next sweep runs on the
        // 200th gated tick after it.
        if (--countdown > 0) {
            return 0;
        }
        countdown = NpcConfig.intervalTicks();

        RandomSource random = level.getRandom();
        int spawned = 0;
        for (ServerPlayer player : List.copyOf(level.players())) {
            if (player.isSpectator() || player.isCreative()) {
                continue;
            }
            if (npcNear(level, player)) {
                continue;
            }
            // The roll comes first, so trySpawn runs only for players who win it.
            if (random.nextDouble() < NpcConfig.chance() && trySpawn(level, player, random)) {
                spawned++;
            }
        }
        return spawned;
    }

    /** Is an NPC already within the configured radius of this player? */
    private static boolean npcNear(ServerLevel level, ServerPlayer player) {
        double r = NpcConfig.radius();
        // The box is a cube around the player, and the filter trims it to a sphere of radius r.
        List<PoweredNpc> near = level.getEntitiesOfClass(
                PoweredNpc.class, new AABB(player.blockPosition()).inflate(r),
                npc -> npc.distanceToSqr(player) <= r * r);
        return !near.isEmpty();
    }

    /**
     * Spawns at once, with no gates, countdown, chance roll or nearby-NPC check.
     */
    public static boolean spawnNear(ServerLevel level, ServerPlayer player) {
        return trySpawn(level, player, level.getRandom());
    }

    private static boolean trySpawn(ServerLevel level, ServerPlayer player, RandomSource random) {
        // The kit is fixed for all six attempts. Only the spot is re-picked.
        NpcKit kit = pickKit(random);
        if (kit == null) {
            return false;
        }
        for (int i = 0; i < ATTEMPTS; i++) {
            BlockPos feet = pickSpot(level, player, random);
            if (feet != null && spawn(level, kit, feet, random)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static NpcKit pickKit(RandomSource random) {
        List<NpcKit> kits = new ArrayList<>(NpcKits.all());
        double total = 0;
        for (NpcKit kit : kits) {
            total += NpcConfig.weight(kit);
        }
        if (total <= 0) {
            return null;
        }
        // Weighted pick. With weights 1 and 3 the total is 4, and a roll of 2.5 gives 1.5, then
        // -1.5, so the second kit wins. A kit with weight 0 can never push pick below zero.
        double pick = random.nextDouble() * total;
        for (NpcKit kit : kits) {
            pick -= NpcConfig.weight(kit);
            if (pick < 0) {
                return kit;
            }
        }
        // Reached only if the total is not positive or rounding leaves pick at zero or above.
        return null;
    }

    @Nullable
    private static BlockPos pickSpot(ServerLevel level, ServerPlayer player, RandomSource random) {
        // Adding 180 points behind the player, and the spread adds up to 100 degrees either way.
        float yaw = player.getYRot() + 180 + (random.nextFloat() * 2 - 1) * BEHIND_SPREAD_DEG;
        int min = NpcConfig.minDistance();
        double dist = min + random.nextDouble() * (NpcConfig.maxDistance() - min);
        // With yaw 0 the player faces +Z. Behind means yaw 180, so dx is 0 and dz is -dist.
        double dx = -Mth.sin(yaw * Mth.DEG_TO_RAD) * dist;
        double dz = Mth.cos(yaw * Mth.DEG_TO_RAD) * dist;

        BlockPos column = BlockPos.containing(player.getX() + dx, player.getY(), player.getZ() + dz);
        if (!level.isPositionEntityTicking(column)) {
            return null;
        }
        // The heightmap gives the first position above the top surface, with leaves ignored, so
        // the NPC stands on the ground.
        BlockPos feet = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);

        // Outdoors, standable, and in a biome that allows monsters.
        if (!level.canSeeSky(feet) || !NpcNav.canStand(level, feet)
                || level.getBiome(feet).is(Tags.Biomes.NO_DEFAULT_MONSTERS)) {
            return null;
        }
        Vec3 body = Vec3.atBottomCenterOf(feet);
        // The gap is checked against every player in the level.
        for (ServerPlayer other : level.players()) {
            if (other.distanceToSqr(body) < MIN_PLAYER_GAP * MIN_PLAYER_GAP) {
                return null;
            }
        }

        if (inView(level, player, body)) {
            return null;
        }
        return feet;
    }

    /** Is the spot in front of this player, with a clear line of sight to it? */
    private static boolean inView(ServerLevel level, ServerPlayer player, Vec3 body) {
        Vec3 eye = player.getEyePosition();
        Vec3 to = new Vec3(body.x - eye.x, 0, body.z - eye.z).normalize();
        Vec3 look = player.getViewVector(1);
        Vec3 flatLook = new Vec3(look.x, 0, look.z);
        // A look almost straight up or down has no flat direction, so it counts as not in view. A
        // dot of 0.2 means about 78 degrees either side of the look direction.
        if (flatLook.lengthSqr() < 1e-4 || to.dot(flatLook.normalize()) < FRONT_DOT) {
            return false;
        }
        return NpcNav.clearLine(level, player, eye, body.add(0, EYE, 0));
    }

    /** Lets other listeners veto the spawn position. */
    private static boolean positionAllowed(ServerLevel level, PoweredNpc npc) {
        MobSpawnEvent.PositionCheck check =
                new MobSpawnEvent.PositionCheck(npc, level, EntitySpawnReason.NATURAL, null);
        NeoForge.EVENT_BUS.post(check);
        // Only FAIL vetoes the spawn; any other result allows it.
        return check.getResult() != MobSpawnEvent.PositionCheck.Result.FAIL;
    }

    private static boolean spawn(ServerLevel level, NpcKit kit, BlockPos feet, RandomSource random) {
        PoweredNpc npc = kit.type().get().create(level, EntitySpawnReason.NATURAL);
        if (npc == null) {
            return false;
        }
        float yaw = random.nextFloat() * 360;
        // The entity must be placed first, because the collision and position checks below use its
        // current bounding box.
        npc.snapTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, yaw, 0);
        npc.setYHeadRot(yaw);
        npc.yBodyRot = yaw;
        if (!level.noCollision(npc) || !positionAllowed(level, npc)) {
            return false;
        }
        // The spawn is finalised before the entity is added to the level.
        EventHooks.finalizeMobSpawn(npc, level, level.getCurrentDifficultyAt(feet),
                EntitySpawnReason.NATURAL, null);
        return level.addFreshEntity(npc);
    }
}
