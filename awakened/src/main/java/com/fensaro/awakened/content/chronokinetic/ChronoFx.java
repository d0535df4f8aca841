package com.fensaro.awakened.content.chronokinetic;

import com.fensaro.awakened.core.net.ChronoFxPayload;
import com.fensaro.awakened.core.net.TimeStopFxPayload;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server side of the Chronokinetic visuals: each spell moment goes out as one {@link ChronoFxPayload} to the players
 * tracking the body it belongs to, and the clients draw it. The caster's own time-stop screen effect is switched with
 * {@link TimeStopFxPayload}.
 */
public final class ChronoFx {
    private ChronoFx() {}

    /** Where a body's chest is when it stands at {@code pos}: 65% of its height up. */
    public static Vec3 chest(Entity body, Vec3 pos) {
        return pos.add(0.0, body.getBbHeight() * 0.65, 0.0);
    }

    /** {@code body} rewinds to {@code to} over {@code glideTicks} (0 = at once) along its recorded {@code path}. */
    public static void rewind(ServerLevel level, Entity body, Vec3 to, int glideTicks, List<Vec3> path) {
        send(body, ChronoFxPayload.Kind.REWIND, body.getId(), to, 0.0F, glideTicks, level, path);
    }

    /** {@code target} is locked in stasis for {@code ticks}. */
    public static void stasisLock(ServerLevel level, Entity target, int ticks) {
        send(target, ChronoFxPayload.Kind.STASIS_LOCK, target.getId(), target.position(), target.getBbWidth(), ticks,
                level, List.of());
    }

    public static void stasisRelease(ServerLevel level, Entity target) {
        send(target, ChronoFxPayload.Kind.STASIS_RELEASE, target.getId(), target.position(), 0.0F, 0, level, List.of());
    }

    /** {@code caster} stops time in a field of {@code radius} around {@code center} for up to {@code ticks}. */
    public static void timeStop(ServerLevel level, ServerPlayer caster, Vec3 center, double radius, int ticks) {
        send(caster, ChronoFxPayload.Kind.TIME_STOP, caster.getId(), center, (float) radius, ticks, level, List.of());
    }

    public static void timeStopResolve(ServerLevel level, ServerPlayer caster, Vec3 center, double radius) {
        send(caster, ChronoFxPayload.Kind.TIME_STOP_RESOLVE, caster.getId(), center, (float) radius, 0, level, List.of());
    }

    public static void timeStopEnd(ServerLevel level, ServerPlayer caster, Vec3 center, double radius) {
        send(caster, ChronoFxPayload.Kind.TIME_STOP_END, caster.getId(), center, (float) radius, 0, level, List.of());
        PacketDistributor.sendToPlayer(caster, new TimeStopFxPayload(false));
    }

    /**
     * Per tick of a running field ({@code sinceResolve} is -1 while it is open): the caster's screen effect comes on
     * with the field's first tick and goes off as it resolves.
     */
    public static void timeStopTick(ServerPlayer caster, int elapsed, int sinceResolve) {
        if (elapsed == 0 && sinceResolve < 0) {
            PacketDistributor.sendToPlayer(caster, new TimeStopFxPayload(true));
        } else if (sinceResolve == 0) {
            PacketDistributor.sendToPlayer(caster, new TimeStopFxPayload(false));
        }
    }

    private static void send(Entity anchor, ChronoFxPayload.Kind kind, int entityId, Vec3 pos, float radius, int duration,
                             ServerLevel level, List<Vec3> points) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(anchor, new ChronoFxPayload(kind, entityId, pos.x, pos.y, pos.z,
                radius, duration, level.getRandom().nextInt(), points));
    }
}
