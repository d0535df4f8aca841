package com.fensaro.awakened.content.spider;

import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.net.SpiderSenseTinglePayload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Spider's sense, the server side of the client's spider-sense overlay: while the power is held, the
 * closest threat aimed at the player — a mob near and targeting them, or a projectile coming at them —
 * sends a tingle with its bearing from the view (clockwise, 0 straight ahead) and how close it is.
 */
public final class SpiderSense {

    /** Threats farther than this go unsensed; closeness runs from 0 here to 1 at the player. */
    private static final double RANGE = 16.0;
    /** A projectile is coming at the player when its line passes this close to the body's middle. */
    private static final double NEAR_MISS = 2.0;
    /** Ticks between tingles: under the overlay's 12, so a lasting threat keeps it lit without a tingle every tick. */
    private static final int COOLDOWN_TICKS = 10;
    /** From this mastery level the sense points at the threat; below it, every screen edge warns alike. */
    private static final int DIRECTIONAL_LEVEL = 3;
    /** The threat kinds the overlay colours apart. */
    private static final int MOB = 1, PROJECTILE = 2, CREEPER = 3;

    /** Game time of each player's last tingle. Kept in memory only. */
    private static final Map<UUID, Long> LAST_TINGLE = new ConcurrentHashMap<>();

    private SpiderSense() {}

    static void tick(ServerPlayer player) {
        long now = player.level().getGameTime();
        Long last = LAST_TINGLE.get(player.getUUID());
        if (last != null && now >= last && now - last < COOLDOWN_TICKS) return;
        AABB around = player.getBoundingBox().inflate(RANGE);
        Entity threat = null;
        int kind = 0;
        double best = RANGE * RANGE;
        for (Mob mob : player.level().getEntitiesOfClass(Mob.class, around, m -> m.isAlive() && m.getTarget() == player)) {
            double d = mob.distanceToSqr(player);
            if (d < best) {
                best = d;
                threat = mob;
                kind = mob instanceof Creeper ? CREEPER : MOB;
            }
        }
        for (Projectile shot : player.level().getEntitiesOfClass(Projectile.class, around, p -> p.getOwner() != player && comingAt(p, player))) {
            double d = shot.distanceToSqr(player);
            if (d < best) {
                best = d;
                threat = shot;
                kind = PROJECTILE;
            }
        }
        if (threat == null) return;
        LAST_TINGLE.put(player.getUUID(), now);
        // The yaw that would face the threat, less the player's own: 90 is to the right, -90 to the left.
        double dx = threat.getX() - player.getX(), dz = threat.getZ() - player.getZ();
        int bearing = Math.round(Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-dx, dz)) - player.getYRot()));
        int level = PowerService.data(player).masteryLevel();
        PacketDistributor.sendToPlayer(player, new SpiderSenseTinglePayload(bearing,
                (float) (1.0 - Math.sqrt(best) / RANGE), level >= DIRECTIONAL_LEVEL, kind, level));
    }

    /** Moving toward the player, on a line that passes within {@link #NEAR_MISS} of the body's middle. */
    private static boolean comingAt(Projectile shot, ServerPlayer player) {
        Vec3 v = shot.getDeltaMovement();
        Vec3 to = player.getBoundingBox().getCenter().subtract(shot.position());
        double along = to.dot(v);
        if (along <= 0.0 || v.lengthSqr() < 1.0E-4) return false;
        return to.subtract(v.scale(along / v.lengthSqr())).lengthSqr() < NEAR_MISS * NEAR_MISS;
    }
}
