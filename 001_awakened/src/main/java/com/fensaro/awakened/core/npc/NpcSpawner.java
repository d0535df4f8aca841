/*
 * Adds an extra natural spawn source to the overworld that places kit-driven PoweredNpc entities
 * around players. Each overworld level gets its own instance, and the level calls tick on it every
 * server tick. A per-instance countdown limits work to one round per configured interval. In a
 * round, each eligible player gets a chance roll and then trySpawn. trySpawn chooses one weighted
 * kit, then samples up to ATTEMPTS spots through pickSpot and inView, and finishes in spawn.
 * spawnNear enters the same path but skips the gates in tick.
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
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
 * Spawns wandering {@link PoweredNpc}s near players in the overworld, picking a kit from
 * {@link NpcKits#all()} weighted by {@link NpcConfig#weight}.
 */
public final class NpcSpawner implements CustomSpawner {

    /**
     * Number of spot samples per trySpawn; the kit is chosen once and only the spot is resampled.
     */
    private static final int ATTEMPTS = 6;

    /**
     * "Loosely behind the player" means a 200° arc centred on directly-behind: the relative-angle
     * offset is sampled uniformly in ±100°, so spots reach up to 100° to either side of the back.
     */
    private static final float BEHIND_SPREAD_DEG = 100.0f;
    /** No NPC spawns closer to any player than this (blocks). */
    private static final double MIN_PLAYER_GAP = 24.0;

    /**
     * Flat facing dot-product at or above which a spot counts as "in front of" the player
     * (about 78.5° from the look direction).
     */
    private static final double FRONT_DOT = 0.2;
    /** Line-of-sight target Y offset above the spot's feet. */
    private static final double EYE = 1.6;

    private NpcSpawner() {
    }

    static void register(IEventBus gameBus) {
        gameBus.addListener(NpcSpawner::onModifySpawners);
    }

    private static void onModifySpawners(ModifyCustomSpawnersEvent event) {
        // Levels other than the overworld never get this spawner, so NPCs never spawn naturally
        // there.
        if (event.getLevel().dimension() == Level.OVERWORLD) {
            event.addCustomSpawner(new NpcSpawner());
        }
    }

    /**
     * Tries one spawn near {@code player} through the normal spawn path, bypassing the enable,
     * interval and chance gates.
     *
     * @return whether an NPC actually spawned
     */
    public static boolean spawnNear(ServerLevel level, ServerPlayer player) {
        return trySpawn(level, player, level.getRandom());
    }

    /** Ticks left until the next spawn round. */
    private int countdown;

    @Override
    public int tick(ServerLevel level, boolean spawnEnemies, boolean spawnFriendlies) {
        if (!spawnEnemies || !NpcConfig.enabled() || level.getDifficulty() == Difficulty.PEACEFUL) {
            return 0;
        }
        // countdown starts at 0, so the first tick that passes the gates gives -1 and runs a round
        // at once. The early returns above skip this decrement, so the countdown pauses while
        // spawning is off or the world is peaceful.
        if (--countdown > 0) {
            return 0;
        }
        countdown = NpcConfig.intervalTicks();

        RandomSource random = level.getRandom();
        int spawned = 0;
        // Iterates over a snapshot of the player list, so entities added during the round can't
        // disturb the loop.
        for (ServerPlayer player : List.copyOf(level.players())) {
            if (player.isSpectator() || player.isCreative() || npcNear(level, player)) {
                continue;
            }
            // nextDouble is in [0, 1), so a chance of 0.25 lets about one round in four go ahead
            // for each player, and a chance of 0 never does.
            if (random.nextDouble() >= NpcConfig.chance()) {
                continue;
            }
            if (trySpawn(level, player, random)) {
                spawned++;
            }
        }
        return spawned;
    }

    /** Any NPC already within {@link NpcConfig#radius} of the player? */
    private static boolean npcNear(ServerLevel level, ServerPlayer player) {
        double r = NpcConfig.radius();
        // The inflated box is a cube around the player's block; the predicate trims it to a true
        // sphere of radius r.
        return !level
                .getEntitiesOfClass(
                        PoweredNpc.class,
                        new AABB(player.blockPosition()).inflate(r),
                        npc -> npc.distanceToSqr(player) <= r * r)
                .isEmpty();
    }

    private static boolean trySpawn(ServerLevel level, ServerPlayer player, RandomSource random) {
        // A null kit means the weights sum to zero or less; spot sampling is then skipped
        // entirely.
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
        double total = 0.0;
        for (NpcKit kit : kits) {
            total += NpcConfig.weight(kit);
        }
        if (total <= 0.0) {
            return null;
        }
        // Example with weights A=1 and B=3: total is 4. A pick of 2.5 becomes 1.5 after A and -1.5
        // after B, so B is chosen. A zero-weight kit can never push pick below zero, so it is
        // never chosen.
        double pick = random.nextDouble() * total;
        for (NpcKit kit : kits) {
            pick -= NpcConfig.weight(kit);
            if (pick < 0.0) {
                return kit;
            }
        }
        return null;
    }

    /**
     * A spot loosely behind the player, between the configured minimum and maximum distance: in a
     * loaded, entity-ticking chunk, open to the sky, standable, not in a biome without default
     * monsters, at least {@link #MIN_PLAYER_GAP} from every player and not in the player's view
     * ({@link #inView}).
     */
    @Nullable
    private static BlockPos pickSpot(ServerLevel level, ServerPlayer player, RandomSource random) {
        // Base yaw plus 180 points straight behind, and the offset is uniform in [-100, 100). For
        // a player at yaw 0 and nextFloat 0.75, the result is 180 + 50 = 230.
        float yaw = player.getYRot() + 180.0f + (random.nextFloat() * 2.0f - 1.0f) * BEHIND_SPREAD_DEG;
        int min = NpcConfig.minDistance();
        // The distance is uniform in [minDistance, maxDistance).
        double dist = min + random.nextDouble() * (NpcConfig.maxDistance() - min);
        // Uses Minecraft's yaw convention (0 faces +Z), so the direction is (-sin, cos). At yaw
        // 180 this gives dx = 0 and dz = -dist, a spot behind a player who faces +Z.
        double dx = -Mth.sin(yaw * Mth.DEG_TO_RAD) * dist;
        double dz = Mth.cos(yaw * Mth.DEG_TO_RAD) * dist;
        // The player's Y only places the column; the heightmap lookup below sets the real height.
        BlockPos column = BlockPos.containing(player.getX() + dx, player.getY(), player.getZ() + dz);
        // Only use loaded, entity-ticking chunks.
        if (!level.isPositionEntityTicking(column)) {
            return null;
        }
        BlockPos feet = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
        if (!level.canSeeSky(feet)
                || !NpcNav.canStand(level, feet)
                || level.getBiome(feet).is(Tags.Biomes.NO_DEFAULT_MONSTERS)) {
            return null;
        }
        Vec3 body = Vec3.atBottomCenterOf(feet);
        // Checks every player in the level, not just the one this spot is for.
        for (ServerPlayer other : level.players()) {
            if (other.distanceToSqr(body) < MIN_PLAYER_GAP * MIN_PLAYER_GAP) {
                return null;
            }
        }
        // Every rejection returns null, and trySpawn then samples a new spot until ATTEMPTS run
        // out.
        return inView(level, player, body) ? null : feet;
    }

    /**
     * Would the player see an NPC standing here? Only if the spot lies in the forward cone
     * ({@link #FRONT_DOT}) and nothing blocks the line from the player's eye to the body.
     */
    private static boolean inView(ServerLevel level, ServerPlayer player, Vec3 body) {
        Vec3 eye = player.getEyePosition();
        // Only the horizontal direction counts; the spot's height difference is ignored for the
        // cone test.
        Vec3 to = new Vec3(body.x - eye.x, 0.0, body.z - eye.z).normalize();
        Vec3 look = player.getViewVector(1.0f);
        Vec3 flatLook = new Vec3(look.x, 0.0, look.z);
        // A near-zero flat look means the player faces almost straight up or down; that counts as
        // not in view. A spot directly behind gives a dot of -1.
        if (flatLook.lengthSqr() < 1.0e-4 || to.dot(flatLook.normalize()) < FRONT_DOT) {
            return false;
        }
        // Traces from the player's eye to a point EYE blocks above the spot's feet.
        return NpcNav.clearLine(level, player, eye, body.add(0.0, EYE, 0.0));
    }

    /** Lets other mods veto the spot through {@link MobSpawnEvent.PositionCheck}. */
    private static boolean positionAllowed(ServerLevel level, PoweredNpc npc) {
        // Spawner argument is null and the type is NATURAL; any result other than FAIL lets the
        // spawn go ahead.
        MobSpawnEvent.PositionCheck check = new MobSpawnEvent.PositionCheck(npc, level, MobSpawnType.NATURAL, null);
        NeoForge.EVENT_BUS.post(check);
        return check.getResult() != MobSpawnEvent.PositionCheck.Result.FAIL;
    }

    private static boolean spawn(ServerLevel level, NpcKit kit, BlockPos feet, RandomSource random) {
        // create can return null, for example when the type is disabled, and that case is handled
        // just below.
        PoweredNpc npc = ((EntityType<PoweredNpc>) kit.type().get()).create(level);
        if (npc == null) {
            return false;
        }
        float yaw = random.nextFloat() * 360.0f;
        npc.moveTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, yaw, 0.0f);
        npc.setYHeadRot(yaw);
        npc.yBodyRot = yaw;
        // A collision or a veto only fails this spot; trySpawn then tries another.
        if (!level.noCollision(npc) || !positionAllowed(level, npc)) {
            return false;
        }
        // Runs spawn finalization, which reaches PoweredNpc.finalizeSpawn and rolls its mastery
        // tier before the entity joins the level.
        EventHooks.finalizeMobSpawn(npc, level, level.getCurrentDifficultyAt(feet), MobSpawnType.NATURAL, null);
        // The result is whatever addFreshEntity reports, so a rejected add counts as no spawn.
        return level.addFreshEntity(npc);
    }
}
