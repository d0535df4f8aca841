/*
 * Keeps server-driven looping sounds alive on the client. Each payload is keyed by entity id and
 * key, and either renews the matching Bed or creates a new one. Renewal refreshes the Bed's target
 * volume and pitch and its lease. The client tick advances every Bed: volume and pitch ease toward
 * their targets while the lease lasts, then the Bed fades out and is dropped. When a payload for
 * the same key brings a different sound, the old Bed moves to FADING. Each Bed plays Voice
 * instances that copy its volume, pitch and position every tick, and fixed-length clips are
 * retriggered before they end.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.core.net.LoopSoundPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

public final class LoopSoundClient {

    private LoopSoundClient() {}

    /**
     * Ticks a Bed keeps playing after its last renew, so the server must resend within 15 ticks or
     * the Bed starts fading.
     */
    static final int LEASE_TICKS = 15;

    /**
     * The fade removes volume / 6 per tick, so a Bed at 0.6 loses 0.1 per tick and ends in about
     * six ticks.
     */
    static final int FADE_TICKS = 6;

    /**
     * Fraction of the remaining gap closed each tick: easing from 0 toward 1 gives 0.3, 0.51,
     * 0.657 and so on.
     */
    static final float EASE = 0.3f;

    /**
     * Least distance from the eye at which a beam sound sits, unless the beam itself is shorter.
     */
    static final double BEAM_MIN_AHEAD = 4.0;

    /**
     * Fraction of a fixed-length clip after which a fresh overlapping voice starts.
     */
    static final float RETRIGGER_AT = 0.70f;

    /**
     * At most one active Bed per "entityId|key" string.
     */
    private static final Map<String, Bed> PLAYING = new HashMap<>();

    /**
     * Replaced Beds that are running out their fade; each leaves the list once its tick returns
     * true.
     */
    private static final List<Bed> FADING = new ArrayList<>();

    public static void register(IEventBus gameBus) {
        gameBus.addListener((ClientTickEvent.Post e) -> {
            // Bed.tick returns true once the Bed is finished, so removeIf drops it.
            if (!PLAYING.isEmpty()) PLAYING.values().removeIf(Bed::tick);
            if (!FADING.isEmpty()) FADING.removeIf(Bed::tick);
        });
        gameBus.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            PLAYING.clear();
            FADING.clear();
        });
    }

    /**
     * A stop payload with the same sound renews with lease 0, so the Bed fades. A different sound
     * sends the old Bed to FADING and starts a new one unless the payload is a stop. A stop for an
     * unknown id does nothing.
     */
    public static void accept(LoopSoundPayload payload) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) return;
        // For example, entity 42 and key "charge" give "42|charge".
        String id = payload.entityId() + "|" + payload.key();
        Bed bed = PLAYING.get(id);
        if (bed != null && bed.event.equals(payload.sound().value())) {
            bed.renew(payload);
            return;
        }
        if (bed != null) {
            bed.lease = 0;
            FADING.add(PLAYING.remove(id));
        }
        if (!payload.stop()) PLAYING.put(id, new Bed(mc.level, payload));
    }

    private static final class Bed {
        private final net.minecraft.client.multiplayer.ClientLevel level;
        private final net.minecraft.sounds.SoundEvent event;
        private final net.minecraft.sounds.SoundSource source;
        private final int entityId;
        private final int lengthTicks;
        private final float beamRange;

        private final java.util.List<Voice> voices = new java.util.ArrayList<>(2);

        private double x, y, z;
        private float volume;
        private float pitch;

        private float targetVolume, targetPitch;
        private int lease;
        private float fadeStep;

        private float phase;

        Bed(net.minecraft.client.multiplayer.ClientLevel level, LoopSoundPayload payload) {
            this.level = level;
            this.event = payload.sound().value();
            this.source = payload.source();
            this.entityId = payload.entityId();
            // Zero or negative means a looping sound; positive lengths below 10 are raised to 10,
            // so 4 becomes 10.
            this.lengthTicks = payload.lengthTicks() <= 0 ? 0 : Math.max(10, payload.lengthTicks());
            this.beamRange = payload.beamRange();
            // Volumes above 1 start at full strength; any other volume starts at 0.02 and eases
            // up.
            this.volume = payload.volume() > 1.0f ? payload.volume() : 0.02f;
            this.pitch = payload.pitch();
            renew(payload);
            follow();
        }

        void renew(LoopSoundPayload payload) {
            targetVolume = payload.volume();
            targetPitch = payload.pitch();
            // A stop gives zero lease, so the next tick begins the fade. Resetting fadeStep lets a
            // fading Bed that is renewed recompute its step if it fades again.
            lease = payload.stop() ? 0 : LEASE_TICKS;
            fadeStep = 0;
            // A negative entity id means a fixed position taken from each payload.
            if (entityId < 0) {
                x = payload.x();
                y = payload.y();
                z = payload.z();
            }
        }

        /**
         * Returns false when the tracked entity is gone, which makes tick zero the lease.
         * Otherwise the sound sits at the entity's mid-height, or on its beam.
         */
        private boolean follow() {
            if (entityId < 0) return true;
            net.minecraft.world.entity.Entity entity = level.getEntity(entityId);
            if (entity == null || entity.isRemoved()) return false;
            if (beamRange > 0.0f) {
                onBeam(entity);
                return true;
            }
            x = entity.getX();
            y = entity.getY(0.5);
            z = entity.getZ();
            return true;
        }

        // Places the sound on the beam at the point closest to the listener.
        private void onBeam(net.minecraft.world.entity.Entity entity) {
            net.minecraft.world.phys.Vec3 start = entity.getEyePosition();
            net.minecraft.world.phys.Vec3 dir = entity.getViewVector(1.0f).normalize();
            net.minecraft.world.phys.Vec3 far = start.add(dir.scale(beamRange));
            net.minecraft.world.phys.HitResult hit = level.clip(new net.minecraft.world.level.ClipContext(
                    start, far,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, entity));
            // The beam ends at the first block collider hit, else it runs its full range.
            double length = hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                    ? beamRange
                    : hit.getLocation().distanceTo(start);

            net.minecraft.world.phys.Vec3 listener = net.minecraft.client.Minecraft.getInstance()
                    .gameRenderer.getMainCamera().getPosition();
            // The listener's projection onto the beam is clamped to [min(4, length), length]. With
            // length 20, a projection of -3 gives 4 and one of 30 gives 20; with length 2, the
            // result is always 2.
            double along = Math.min(length, Math.max(Math.min(BEAM_MIN_AHEAD, length),
                    listener.subtract(start).dot(dir)));
            net.minecraft.world.phys.Vec3 at = start.add(dir.scale(along));
            x = at.x;
            y = at.y;
            z = at.z;
        }

        /**
         * Returns true when the Bed should be discarded.
         */
        boolean tick() {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // Drops voices that stopped or that the sound manager no longer plays.
            voices.removeIf(v -> v.isStopped() || !mc.getSoundManager().isActive(v));
            // A level change ends the Bed at once, without a fade.
            if (mc.level != level) {
                end();
                return true;
            }
            if (!follow()) lease = 0;

            if (lease > 0) {
                lease--;
                volume += (targetVolume - volume) * EASE;
                pitch += (targetPitch - pitch) * EASE;
            } else {
                // The step comes once from the volume at fade start and is at least 0.01.
                if (fadeStep == 0) fadeStep = Math.max(volume / FADE_TICKS, 0.01f);
                volume -= fadeStep;
                if (volume <= 0.01f) {
                    end();
                    return true;
                }
            }
            // Phase grows by the pitch, clamped to 0.5–2, divided by lengthTicks. With 40 ticks
            // and pitch 1 it reaches 0.70 after 28 ticks.
            if (lengthTicks > 0) phase += Math.max(0.5f, Math.min(2.0f, pitch)) / lengthTicks;
            // Voices start only while leased. Looping beds restart only when no voice is left,
            // while fixed clips also restart at RETRIGGER_AT.
            if (lease > 0 && (voices.isEmpty() || (lengthTicks > 0 && phase >= RETRIGGER_AT))) {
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

    private static final class Voice extends net.minecraft.client.resources.sounds.AbstractTickableSoundInstance {
        private final Bed bed;

        Voice(Bed bed) {
            super(bed.event, bed.source, net.minecraft.client.resources.sounds.SoundInstance.createUnseededRandom());
            this.bed = bed;
            // Only lengthless Beds loop; fixed clips rely on retriggering.
            this.looping = bed.lengthTicks == 0;
            this.delay = 0;
            follow();
        }

        private void follow() {
            volume = bed.volume;
            pitch = bed.pitch;
            x = bed.x;
            y = bed.y;
            z = bed.z;
        }

        void end() {
            stop();
        }

        @Override
        public void tick() {
            follow();
        }
    }
}
