package com.fensaro.awakened.core;

import com.fensaro.awakened.core.net.LoopSoundPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side looping sounds kept alive by renewal.
 *
 * <p>Callers call {@code keep} every tick while the sound should play. Updates are sent to nearby
 * players at most once per {@link #RENEW_TICKS} (sooner on a change), and a loop that is not renewed
 * within {@link #FORGET_TICKS} is dropped without a stop packet.
 */
public final class LoopSound {

    /** Ticks between resends of an unchanged loop. */
    static final int RENEW_TICKS = 5;
    /** Minimum ticks between resends when the sound, volume or pitch changed. */
    static final int CHANGE_TICKS = 2;

    /** Ticks without a renew after which a loop is forgotten. */
    static final int FORGET_TICKS = 40;

    private LoopSound() {}

    /** Known loop lengths in ticks by sound id, sent with each payload; unlisted sounds use {@link #DEFAULT_LENGTH}. */
    private static final java.util.Map<String, Integer> LENGTHS = java.util.Map.ofEntries(
            java.util.Map.entry("awakened:stormcaller.tesla.buzz", 0),
            java.util.Map.entry("awakened:stormcaller.tesla.crackle", 0),
            java.util.Map.entry("awakened:ruin.rumble", 0),
            java.util.Map.entry("awakened:graviton.horizon.rumble", 0),
            java.util.Map.entry("awakened:graviton.horizon.whine", 0),
            java.util.Map.entry("awakened:graviton.dense.load", 0),
            java.util.Map.entry("awakened:graviton.well.hum", 0),
            java.util.Map.entry("awakened:graviton.well.rush", 0),
            java.util.Map.entry("awakened:graviton.hand.bend", 0),
            java.util.Map.entry("awakened:graviton.weightless.zone", 0),
            java.util.Map.entry("minecraft:block.beacon.ambient", 116),
            java.util.Map.entry("minecraft:block.conduit.ambient", 91),
            java.util.Map.entry("minecraft:block.conduit.ambient.short", 70),
            java.util.Map.entry("minecraft:block.portal.ambient", 99),
            java.util.Map.entry("minecraft:entity.breeze.idle_air", 23),
            java.util.Map.entry("minecraft:weather.rain", 40),
            java.util.Map.entry("minecraft:item.brush.brushing.gravel", 12),
            java.util.Map.entry("minecraft:block.suspicious_gravel.step", 26));

    /** Length used for sounds not listed in {@link #LENGTHS}. */
    static final int DEFAULT_LENGTH = 60;

    private static int lengthOf(SoundEvent sound) {
        // Sounds with no registry key fall back to the default length.
        Identifier key = BuiltInRegistries.SOUND_EVENT.getKey(sound);
        return key == null ? DEFAULT_LENGTH : LENGTHS.getOrDefault(key.toString(), DEFAULT_LENGTH);
    }

    /** A loop's identity: dimension, anchor entity id ({@code -1} for positional loops) and caller key. */
    private record Id(ResourceKey<Level> dimension, int entityId, String key) {}

    private static final class Lease {
        ServerLevel level;
        Vec3 pos;
        SoundEvent sound;
        SoundSource source;
        float volume;
        float pitch;
        float beamRange;
        /**
         * Starts far in the past, so a lease's first keep always sends.
         */
        long lastSent = -1000L;
        long lastKept;
    }

    private static final Map<Id, Lease> LEASES = new HashMap<>();
    private static boolean registered;

    /** Keeps {@code key} ringing on the anchor entity. */
    public static void keep(Entity anchor, String key, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
        if (anchor.level() instanceof ServerLevel level) {
            keep(level, anchor.getId(), anchor.position(), key, sound, source, volume, pitch, 0);
        }
    }

    /** Keeps {@code key} ringing on the caster, with the beam's range added to the send radius. */
    public static void keepOnBeam(Entity caster, String key, double range, SoundEvent sound,
            SoundSource source, float volume, float pitch) {
        if (caster.level() instanceof ServerLevel level) {
            keep(level, caster.getId(), caster.position(), key, sound, source, volume, pitch, (float) range);
        }
    }

    /** Keeps {@code key} ringing at a fixed position; positional loops are identified by key per dimension. */
    public static void keepAt(ServerLevel level, String key, Vec3 pos, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        keep(level, -1, pos, key, sound, source, volume, pitch, 0);
    }

    public static void stop(Entity anchor, String key) {
        if (anchor.level() instanceof ServerLevel level) stop(level, anchor.getId(), key);
    }

    public static void stopAt(ServerLevel level, String key) {
        stop(level, -1, key);
    }

    private static void keep(ServerLevel level, int entityId, Vec3 pos, String key, SoundEvent sound,
            SoundSource source, float volume, float pitch, float beamRange) {
        ensureRegistered();
        long now = level.getGameTime();
        // Entity loops are keyed by entity id and positional loops by -1. The same key can
        // therefore run once per entity and once per position in each dimension.
        Lease lease = LEASES.computeIfAbsent(new Id(level.dimension(), entityId, key), id -> new Lease());
        // Level, position and renewal time update on every keep, even when nothing is sent, so the
        // next send uses the latest position.
        lease.level = level;
        lease.pos = pos;
        lease.lastKept = now;

        long since = now - lease.lastSent;
        // Drifts within 0.03 volume or 0.02 pitch do not count as changes. Sounds are compared by
        // reference.
        boolean changed = lease.sound != sound || Math.abs(lease.volume - volume) > 0.03F
                || Math.abs(lease.pitch - pitch) > 0.02F;
        // Resend only after RENEW_TICKS, or after CHANGE_TICKS when something audible changed.
        if (since < RENEW_TICKS && (!changed || since < CHANGE_TICKS)) return;

        // These fields are written only when sending, so they hold what clients last received, and
        // later changes are measured against that.
        lease.sound = sound;
        lease.source = source;
        lease.volume = volume;
        lease.pitch = pitch;
        lease.beamRange = beamRange;
        lease.lastSent = now;
        send(lease, entityId, key, false);
    }

    private static void stop(ServerLevel level, int entityId, String key) {
        // Removed before sending, so a stop always ends the lease even if no player is in range.
        Lease lease = LEASES.remove(new Id(level.dimension(), entityId, key));
        if (lease != null && lease.sound != null) send(lease, entityId, key, true);
    }

    private static void send(Lease lease, int entityId, String key, boolean stop) {
        LoopSoundPayload payload = new LoopSoundPayload(entityId, lease.pos.x, lease.pos.y, lease.pos.z,
                key, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(lease.sound), lease.source,
                lease.volume, lease.pitch, lease.beamRange, lengthOf(lease.sound), stop);
        // Only players within the sound's range, plus a margin and the beam length, receive it.
        double range = lease.sound.getRange(lease.volume) + 16 + lease.beamRange;
        for (ServerPlayer player : lease.level.players()) {
            // Only players in the lease's own level are checked. Squared distances avoid a square
            // root.
            if (player.position().distanceToSqr(lease.pos) <= range * range) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    /** Registers, once, the tick cleanup of unrenewed loops and the reset on server stop. */
    private static synchronized void ensureRegistered() {
        // Listeners are attached lazily on the first keep, and never twice.
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            if (LEASES.isEmpty()) return;
            // Each lease is timed against its own level's clock. Forgotten loops send no stop
            // packet.
            LEASES.values().removeIf(l -> l.level.getGameTime() - l.lastKept > FORGET_TICKS);
        });
        // Leases hold level references, so they must not outlive the server.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.server.ServerStoppedEvent e) -> LEASES.clear());
    }
}
