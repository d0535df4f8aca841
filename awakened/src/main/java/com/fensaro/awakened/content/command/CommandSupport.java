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

/**
 * Small world and input helpers shared by the Command vocabulary.
 */
public final class CommandSupport
{
    /**
     * Times are ticks within a 24,000-tick day; night runs from 13,000 up to, but not including,
     * 23,000.
     */
    private static final long NIGHT_START = 13_000;
    private static final long NIGHT_END   = 23_000;

    private CommandSupport () {}

    /** The level the player is in. */
    public static ServerLevel level (ServerPlayer player) { return player.level(); }

    /** The server of the player's level. */
    public static MinecraftServer server (ServerPlayer player) { return level(player).getServer(); }

    /** Whether the player holds the forward key. */
    public static boolean forwardHeld (ServerPlayer player) { return MoveKeys.of(player).forward(); }

    /** Whether the player presses any movement key. */
    public static boolean movementInput (ServerPlayer player) { return MoveKeys.of(player).moving(); }

    /**
     * Night by the world's clock. A dimension with fixed time is never night.
     */
    public static boolean night (Level level)
    {
        if (level.dimensionType().hasFixedTime()) return false;
        // floorMod keeps negative or multi-day times within 0 to 23,999, so a day time of 37,500
        // reads as 13,500, which is night.
        long time = Math.floorMod(level.getDayTime(), 24_000L);
        return time >= NIGHT_START && time < NIGHT_END;
    }

    /** The entity's known movement. */
    public static Vec3 motion (LivingEntity body)
    {
        return body.getKnownMovement();
    }

    /**
     * Finds an entity by UUID: online players first, then every level of the server.
     */
    @Nullable
    public static Entity byUuid (@Nullable MinecraftServer server, @Nullable UUID id)
    {
        // A null server or a null id finds nothing.
        if (server == null || id == null) return null;
        // Online players are looked up in the player list before any level is scanned.
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player != null) return player;
        // The first level that holds the entity wins; null if no level does.
        for (ServerLevel candidate : server.getAllLevels())
        {
            Entity at = candidate.getEntity(id);
            if (at != null) return at;
        }
        return null;
    }
}
