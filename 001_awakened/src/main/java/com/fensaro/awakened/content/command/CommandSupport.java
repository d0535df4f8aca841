/*
 * Thin helpers the command code uses to reach the game: server and level access through the
 * player, movement keys read via MoveKeys, a day-clock night test, entity motion, and UUID lookup
 * across all levels.
 */
package com.fensaro.awakened.content.command;

import com.fensaro.awakened.core.MoveKeys;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Game probes the command vocabulary needs: level and server access,
 *  movement input, day versus night, motion and entity lookup. */
public final class CommandSupport {

    /**
     * Night covers day-clock ticks 13000 through 22999 of each 24000-tick day.
     */
    private static final long NIGHT_START = 13000L;
    private static final long NIGHT_END = 23000L;

    private CommandSupport() {}

    public static ServerLevel level(ServerPlayer player) {
        return player.serverLevel();
    }

    public static MinecraftServer server(ServerPlayer player) {
        // Goes through the player's current level, so the result follows the player across
        // dimensions.
        return level(player).getServer();
    }

    /** Movement keys as reported through {@link MoveKeys}. */
    public static boolean forwardHeld(ServerPlayer player) {
        return MoveKeys.of(player).forward();
    }

    public static boolean movementInput(ServerPlayer player) {
        return MoveKeys.of(player).moving();
    }

    /** Night by the day clock; a dimension with fixed time never has
     *  night. */
    public static boolean night(Level level) {
        if (level.dimensionType().hasFixedTime()) return false;
        // floorMod folds any number of days, and a negative time, into 0..23999. For example,
        // 37000 becomes 13000, which is night.
        long time = Math.floorMod(level.getDayTime(), 24000L);
        return time >= NIGHT_START && time < NIGHT_END;
    }

    /** Blocks per tick. */
    public static Vec3 motion(LivingEntity body) {
        return body.getKnownMovement();
    }

    /**
     * Resolves a UUID to an entity, or null if none is loaded. Online
     * players are found through the player list, everything else by
     * searching every level.
     */
    @Nullable
    public static Entity byUuid(@Nullable MinecraftServer server, @Nullable UUID id) {
        if (server == null || id == null) return null;
        // Checks the player list first as a direct lookup. The level scan covers everything else
        // and returns the match from the first level that has the UUID.
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online != null) return online;
        for (ServerLevel candidate : server.getAllLevels()) {
            Entity found = candidate.getEntity(id);
            if (found != null) return found;
        }
        return null;
    }
}
