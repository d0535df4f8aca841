package com.fensaro.awakened.client;

import com.fensaro.awakened.core.net.LoopSoundPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client side of the looping sound beds: each bed loops by chaining fresh
 * {@link AbstractTickableSoundInstance} voices and runs for as long as the server keeps
 * its lease fresh.
 *
 * <p>Lease model: each renew arms a {@value LEASE_TICKS}-tick deadline; a bed whose
 * updates stop arriving lapses and fades out. A payload with {@code stop()} zeroes the
 * lease for a fade of about {@value FADE_TICKS} ticks instead. Position-less beds follow
 * their entity every tick; beam beds sit on the entity's look ray, up to whatever blocks it.
 */
public final class LoopSoundClient {
    static final int LEASE_TICKS = 15;
    static final int FADE_TICKS = 6;
    static final float EASE = 0.3f;
    /** Minimum distance ahead of the eyes a beam bed sits, as long as the beam is that long. */
    static final double BEAM_MIN_AHEAD = 4.0;
    static final float RETRIGGER_AT = 0.7f;

    private LoopSoundClient() {
    }

    private static final Map<String, Bed> PLAYING = new HashMap<>();
    private static final List<Bed> FADING = new ArrayList<>();

    public static void register(IEventBus gameBus) {
        gameBus.addListener((ClientTickEvent.Post event) -> {
            // Bed.tick returns true when the bed is dead, so removeIf drops finished beds.
            // Removing through values() also removes their map entries.
            if (!PLAYING.isEmpty()) PLAYING.values().removeIf(Bed::tick);
            if (!FADING.isEmpty()) FADING.removeIf(Bed::tick);
        });
        gameBus.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            // All beds are forgotten on logout, so none carry into the next session.
            PLAYING.clear();
            FADING.clear();
        });
    }

    /**
     * Applies one update packet: renews the matching bed (same entity, key, and sound),
     * replaces it (different sound — the old one fades), retires it ({@code stop}), or
     * starts a new one.
     */
    public static void accept(LoopSoundPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The bed key is entity plus key. The sound is compared separately below.
        String id = payload.entityId() + "|" + payload.key();
        Bed bed = PLAYING.get(id);

        // Same sound: the bed is renewed in place, keeping its voices and phase. A stop with the
        // same sound lands here, and renew zeroes the lease.
        if (bed != null && bed.event.equals(payload.sound().value())) {
            bed.renew(payload);
            return;
        }
        if (bed != null) {
            // Replaced sound: fade the old bed out in the background, start the new one.
            bed.lease = 0;
            FADING.add(PLAYING.remove(id));
        }
        // A stop with no bed playing under this id does nothing.
        if (!payload.stop()) PLAYING.put(id, new Bed(mc.level, payload));
    }

    private static final class Bed {
        private final ClientLevel level;
        private final SoundEvent event;
        private final SoundSource source;
        private final int entityId;
        private final int lengthTicks;
        private final float beamRange;
        private final List<Voice> voices = new ArrayList<>(2);

        private double x, y, z;
        private float volume, pitch, targetVolume, targetPitch;
        /** Lease ticks remaining; 0 = fading to silence. */
        private int lease;
        /** Per-tick fade step, only decided once the lease lapses. */
        private float fadeStep;
        /** Phase along the current voice, 0..1 of {@code lengthTicks}; re-trigger near 1. */
        private float phase;

        Bed(ClientLevel level, LoopSoundPayload payload) {
            this.level = level;
            this.event = payload.sound().value();
            this.source = payload.source();
            this.entityId = payload.entityId();
            // Zero or negative means a single looping voice. A positive length is raised to at
            // least 10, so 4 becomes 10.
            this.lengthTicks = payload.lengthTicks() <= 0
                    ? 0 : Math.max(10, payload.lengthTicks());
            this.beamRange = payload.beamRange();
            // Unless the payload asks for more than full volume, start at a trickle and ease up.
            this.volume = payload.volume() > 1f ? payload.volume() : 0.02f;
            this.pitch = payload.pitch();
            renew(payload);
            // Sets the position before the first tick, so the first voice starts at the anchor.
            follow();
        }

        void renew(LoopSoundPayload payload) {
            this.targetVolume = payload.volume();
            this.targetPitch = payload.pitch();
            this.lease = payload.stop() ? 0 : LoopSoundClient.LEASE_TICKS;
            this.fadeStep = 0;
            // A negative entity id means a fixed position. Only those beds take coordinates from
            // the payload.
            if (entityId < 0) {
                x = payload.x();
                y = payload.y();
                z = payload.z();
            }
        }

        /** Re-homes the bed this tick; false when its anchor entity is gone. */
        private boolean follow() {
            if (entityId < 0) return true;
            Entity entity = level.getEntity(entityId);
            if (entity == null || entity.isRemoved()) return false;
            if (beamRange > 0) onBeam(entity);
            else {
                x = entity.getX();
                // getY(0.5) places the bed at the entity's mid-height.
                y = entity.getY(0.5);
                z = entity.getZ();
            }
            return true;
        }

        /**
         * Parks the bed on the entity's look ray, at the point nearest the listening camera,
         * clamped between {@link #BEAM_MIN_AHEAD} and where the ray is blocked (or its range).
         */
        private void onBeam(Entity entity) {
            Vec3 eyes = entity.getEyePosition();
            Vec3 aim = entity.getViewVector(1.0f).normalize();
            Vec3 end = eyes.add(aim.scale(beamRange));
            HitResult hit = level.clip(new ClipContext(eyes, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            // On a miss the beam runs its full range; otherwise it stops at the block hit.
            double length = hit.getType() == HitResult.Type.MISS
                    ? beamRange : hit.getLocation().distanceTo(eyes);
            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().position();
            // The camera's distance along the ray, which is negative when the camera is behind the
            // eyes.
            double camAhead = cam.subtract(eyes).dot(aim);
            double near = Math.min(length, LoopSoundClient.BEAM_MIN_AHEAD);
            // Example, length 10: camAhead -2 gives 4, camAhead 7 gives 7, camAhead 15 gives 10.
            // If the length is 3, along is 3.
            double along = Math.min(length, Math.max(near, camAhead));
            Vec3 bed = eyes.add(aim.scale(along));
            x = bed.x;
            y = bed.y;
            z = bed.z;
        }

        /** Ticks envelope, loop cadence, and followers; true when the bed is dead. */
        boolean tick() {
            Minecraft mc = Minecraft.getInstance();
            // Drops voices that stopped or that the sound manager no longer plays.
            voices.removeIf(v -> v.isStopped() || !mc.getSoundManager().isActive(v));
            // The bed belongs to one level. After a level change its voices are stopped and the
            // bed dies.
            if (mc.level != level) {
                end();
                return true;
            }
            // If the anchor entity is gone, the bed fades out.
            if (!follow()) lease = 0;

            if (lease > 0) {
                lease--;
                // Each tick closes 30% of the gap to the target volume and pitch.
                volume += (targetVolume - volume) * LoopSoundClient.EASE;
                pitch += (targetPitch - pitch) * LoopSoundClient.EASE;
            } else {
                // The step is fixed once, when the lease lapses, so the fade is linear. For
                // example, volume 0.6 gives a step of 0.1 and lasts 6 ticks. The 0.01 floor keeps
                // quiet beds from lingering.
                if (fadeStep == 0) fadeStep = Math.max(volume / LoopSoundClient.FADE_TICKS, 0.01f);
                volume -= fadeStep;
                if (volume <= 0.01f) {
                    end();
                    return true;
                }
            }

            // Higher pitch plays faster, so the phase advances by pitch, clamped to 0.5..2. With
            // 40 ticks at pitch 1 the next voice starts after 28 ticks.
            if (lengthTicks > 0) phase += Math.max(0.5f, Math.min(2f, pitch)) / lengthTicks;
            // A new voice starts before the old one ends, so the two overlap. New voices start
            // only while the lease is live.
            if (lease > 0 && (voices.isEmpty()
                    || (lengthTicks > 0 && phase >= LoopSoundClient.RETRIGGER_AT))) {
                Voice voice = new Voice(this);
                mc.getSoundManager().play(voice);
                voices.add(voice);
                phase = 0;
            }
            return false;
        }

        private void end() {
            voices.forEach(Voice::end);
            voices.clear();
        }
    }

    /** One loop pass: an instance that re-stamps the bed's volume, pitch and position each tick. */
    private static final class Voice extends AbstractTickableSoundInstance {
        private final Bed bed;

        Voice(Bed bed) {
            super(bed.event, bed.source, SoundInstance.createUnseededRandom());
            this.bed = bed;
            // Single instance plays its length once; length 0 leaves it to us to stop.
            this.looping = bed.lengthTicks == 0;
            this.delay = 0;
            follow();
        }

        private void follow() {
            this.volume = bed.volume;
            this.pitch = bed.pitch;
            this.x = bed.x;
            this.y = bed.y;
            this.z = bed.z;
        }

        /** Mark finished so the sound manager culls this pass. */
        void end() {
            stop();
        }

        @Override
        public void tick() {
            // Copies the bed's eased volume, pitch and position every tick.
            follow();
        }
    }
}
