/*
 * Keeps looping sounds alive on the server and tells nearby players when a loop starts, changes or
 * stops. Each tick that a source is active, a caller calls keep, keepOnBeam or keepAt. The call
 * finds or creates a Lease, keyed by dimension, entity id (-1 for fixed positions) and key, and
 * refreshes it. A LoopSoundPayload is sent only on the renewal cadence, or sooner when the sound's
 * parameters change. stop and stopAt drop the lease and send a stop payload. Listeners added on
 * first use forget stale leases every server tick and clear all of them when the server stops.
 */
package com.fensaro.awakened.core;

import com.fensaro.awakened.core.net.LoopSoundPayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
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
 * Plays a sound as a self-renewing loop on an entity or a fixed position. The source keeps the lease fresh while it is
 * active; a lease that is not kept for {@link #FORGET_TICKS} is forgotten.
 *
 * <p>The per-sound loop-cue length comes from a small table ({@link #LENGTHS}), with {@link #DEFAULT_LENGTH} for
 * unlisted sounds.
 */
public final class LoopSound {

    private LoopSound() {
    }

    /** Server-side ticks between renewals while the source keeps calling in. */
    static final int RENEW_TICKS = 5;
    /** Minimum ticks between updates sent because the sound's parameters changed. */
    static final int CHANGE_TICKS = 2;
    /** Idle ticks before a lease is forgotten. */
    static final int FORGET_TICKS = 40;
    /** Loop-cue lengths (game ticks) per sound id. Unlisted → {@link #DEFAULT_LENGTH}. */
    private static final java.util.Map<String, Integer> LENGTHS = java.util.Map.ofEntries(
            java.util.Map.entry("awakened:chrono.watch_loop", 0),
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
            java.util.Map.entry("awakened:limitless.purple.charge", 0),
            java.util.Map.entry("awakened:limitless.purple.roar", 0),
            java.util.Map.entry("awakened:limitless.purple.erase", 0),
            java.util.Map.entry("minecraft:block.beacon.ambient", 116),
            java.util.Map.entry("minecraft:block.conduit.ambient", 91),
            java.util.Map.entry("minecraft:block.conduit.ambient.short", 70),
            java.util.Map.entry("minecraft:block.portal.ambient", 99),
            java.util.Map.entry("minecraft:entity.breeze.idle_air", 23),
            java.util.Map.entry("minecraft:weather.rain", 40),
            java.util.Map.entry("minecraft:item.brush.brushing.gravel", 12),
            java.util.Map.entry("minecraft:block.suspicious_gravel.step", 26));
    static final int DEFAULT_LENGTH = 60;

    /**
     * Looks up the sound's registry id in LENGTHS, so "minecraft:weather.rain" gives 40 and an
     * unlisted sound gives 60. A sound with no registry key also falls back to DEFAULT_LENGTH.
     */
    private static int lengthOf(SoundEvent sound) {
        ResourceLocation id = BuiltInRegistries.SOUND_EVENT.getKey(sound);
        return id == null ? DEFAULT_LENGTH : LENGTHS.getOrDefault(id.toString(), DEFAULT_LENGTH);
    }

    /**
     * The dimension keeps equal keys in different dimensions apart. Entity id -1 marks a
     * fixed-position loop, so keepAt and keep with the same key never share a lease.
     */
    private record Id(ResourceKey<Level> dimension, int entityId, String key) {
    }

    /**
     * Holds the parameters last sent to clients, plus the send and keep times that drive
     * throttling and forgetting.
     */
    private static final class Lease {
        ServerLevel level;
        Vec3 pos;
        SoundEvent sound;
        SoundSource source;
        float volume;
        float pitch;
        float beamRange;
        /**
         * Starting far in the past makes the first keep always send, because now - lastSent is
         * well over RENEW_TICKS.
         */
        long lastSent = -1000;
        long lastKept;
    }

    /**
     * Shared by keep, stop and the tick listener with no locking, so all of them are expected on
     * the server thread.
     */
    private static final java.util.Map<Id, Lease> LEASES = new java.util.HashMap<>();
    /**
     * Set once by ensureRegistered and never reset, so the listeners are added only once even
     * across server restarts.
     */
    private static boolean registered;

    // ─── Emitters: keep a loop running (call every tick a source is active) ──────────────────────────────────────────

    /** Keeps an entity-anchored loop alive. */
    public static void keep(Entity anchor, String key, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (anchor.level() instanceof ServerLevel level) {
            keep(level, anchor.getId(), anchor.position(), key, sound, source, volume, pitch, 0);
        }
    }

    /**
     * Keeps a beam loop alive on the caster, with the beam's range added to the audible range. {@code key} should be
     * unique per caster. Stops when {@link #stop} is called or when it isn't kept for {@link #FORGET_TICKS}.
     */
    public static void keepOnBeam(Entity caster, String key, double range, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (caster.level() instanceof ServerLevel level) {
            // The beam range travels in the payload and also widens the radius of players who
            // receive it.
            keep(level, caster.getId(), caster.position(), key, sound, source, volume, pitch, (float) range);
        }
    }

    /** Keeps a fixed-position loop alive. */
    public static void keepAt(ServerLevel level, String key, Vec3 pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // -1 stands in for the entity id on fixed-position loops, matching stopAt.
        keep(level, -1, pos, key, sound, source, volume, pitch, 0);
    }

    /** Stops a loop immediately. */
    public static void stop(Entity anchor, String key) {
        if (anchor.level() instanceof ServerLevel level) {
            stop(level, anchor.getId(), key);
        }
    }

    /** Stops a fixed-position loop immediately. */
    public static void stopAt(ServerLevel level, String key) {
        stop(level, -1, key);
    }

    private static void keep(ServerLevel level, int entityId, Vec3 pos, String key, SoundEvent sound,
            SoundSource source, float volume, float pitch, float beamRange) {
        // Runs before LEASES is touched, so a lease is never created without the forget listener
        // in place.
        ensureRegistered();
        long now = level.getGameTime();
        // Level, position and lastKept are refreshed on every call, even when no packet goes out.
        // This keeps the lease from being forgotten and keeps an entity loop's position current
        // for the next send.
        Lease lease = LEASES.computeIfAbsent(new Id(level.dimension(), entityId, key), k -> new Lease());
        lease.level = level;
        lease.pos = pos;
        lease.lastKept = now;
        // Renew on a long cadence; a real change in the parameters is sent sooner, but still at most once every couple of
        // ticks, and tiny fluctuations never count as a change.
        boolean changed = lease.sound != sound || Math.abs(lease.volume - volume) > 0.03f || Math.abs(lease.pitch - pitch) > 0.02f;
        long since = now - lease.lastSent;
        // Example with lastSent at 100: at tick 103 with no change, since is 3, so it returns.
        // With a change at 103, since 3 is at least 2, so it sends. A change at 101 waits. At 105,
        // since is 5, so it renews regardless. A held-back change is not stored, so later calls
        // still see it as changed.
        if (since < RENEW_TICKS && (!changed || since < 2)) {
            return;
        }
        // The parameters are stored only when a packet goes out, so the lease always mirrors what
        // clients last received.
        lease.sound = sound;
        lease.source = source;
        lease.volume = volume;
        lease.pitch = pitch;
        lease.beamRange = beamRange;
        lease.lastSent = now;
        send(lease, entityId, key, false);
    }

    private static void stop(ServerLevel level, int entityId, String key) {
        // The lease is removed even if nothing was ever sent. A stop packet goes out only when
        // sound is set, which happens only on a send.
        Lease lease = LEASES.remove(new Id(level.dimension(), entityId, key));
        if (lease != null && lease.sound != null) {
            send(lease, entityId, key, true);
        }
    }

    private static void send(Lease lease, int entityId, String key, boolean stop) {
        LoopSoundPayload payload = new LoopSoundPayload(entityId, lease.pos.x, lease.pos.y, lease.pos.z, key,
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(lease.sound), lease.source, lease.volume, lease.pitch,
                lease.beamRange, lengthOf(lease.sound), stop);
        // The sound's audible range plus a margin and the beam distance.
        double range = lease.sound.getRange(lease.volume) + 16 + lease.beamRange;
        // The radius is the sound's range plus 16 plus the beam range. For example, a range of 16
        // with a beam of 20 gives 52, compared as 2704 against squared distance to avoid a square
        // root. Only players in the lease's own level are checked.
        for (ServerPlayer player : lease.level.players()) {
            if (player.position().distanceToSqr(lease.pos) <= range * range) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    /**
     * Synchronized so two first callers cannot both add the listeners. The stop listener empties
     * LEASES, but both listeners stay on the bus for later servers.
     */
    private static synchronized void ensureRegistered() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            if (LEASES.isEmpty()) {
                return;
            }
            for (Iterator<Lease> it = LEASES.values().iterator(); it.hasNext();) {
                Lease lease = it.next();
                // Each lease uses its own level's game time. A lease kept at tick 200 is dropped
                // at tick 241. Dropping it sends no stop payload.
                if (lease.level.getGameTime() - lease.lastKept > FORGET_TICKS) {
                    it.remove();
                }
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> LEASES.clear());
    }
}
