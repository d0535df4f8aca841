package com.fensaro.awakened.client;

import com.fensaro.awakened.content.velocity.VelocityVisualState;
import com.fensaro.awakened.core.data.VelocityVisual;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * Looped sounds keyed to the local player's velocity state: the phase hum, the timeless bed and drone,
 * the tunnel roar and heartbeat, and the lane whine.
 * <p>
 * Each layer tracks a target volume/pitch and eases toward it per tick, fading out and stopping once
 * its gate closes. Instances are relative to the listener, so they follow the player.
 */
public final class VelocityStateSounds {
    /** Per-tick easing factor for volume and pitch toward their targets. */
    private static final float EASE = 0.12F;
    /** Volume below this while fading out counts as silent — stop the loop outright. */
    private static final float SILENT = 0.01F;
    /**
     * 2π as a float.
     */
    private static final float TWO_PI = 6.2831855F;

    /** Pitch of the phase hum. */
    private static final float PHASE_PITCH = 1.6F;
    /** Peak level of the phase hum; the tremolo dips below it. */
    private static final float PHASE_VOLUME = 0.55F;
    /** Tremolo cycles per second, against the instance's tick age. */
    private static final float PHASE_TREMOLO_HZ = 7.0F;
    /** Tremolo depth: the fraction the volume drops at the bottom of each cycle. */
    private static final float PHASE_TREMOLO_DEPTH = 0.4F;

    /** The timeless bed: the underwater loop, pitched down. */
    private static final float TIMELESS_BED_PITCH = 0.5F;
    private static final float TIMELESS_BED_VOLUME = 0.7F;
    /** The timeless drone: the conduit ambience, pitched down. */
    private static final float TIMELESS_PITCH = 0.5F;
    private static final float TIMELESS_VOLUME = 0.3F;
    /** Slow volume pulse of the drone: depth, and period in ticks. */
    private static final float TIMELESS_PULSE_DEPTH = 0.5F;
    private static final int TIMELESS_PULSE_TICKS = 40;

    /** The tunnel roar: the elytra loop at a constant low pitch. */
    private static final float TUNNEL_ROAR_VOLUME = 1.0F;
    private static final float TUNNEL_ROAR_PITCH = 0.55F;
    /** The tunnel heartbeat. */
    private static final float TUNNEL_HEART_VOLUME = 0.8F;
    private static final float TUNNEL_HEART_PITCH = 1.1F;
    /** Pitch added to the roar while a lane transit is active. */
    private static final float LANE_ROAR_PITCH_LIFT = 0.15F;

    /** The lane whine: rises in pitch and volume with {@link VelocityLaneTransitClient#exit}. */
    private static final float LANE_WHINE_PITCH_FROM = 1.2F;
    private static final float LANE_WHINE_PITCH_TO = 2.0F;
    private static final float LANE_WHINE_VOLUME = 0.6F;
    /** Faster easing for the lane whine's volume and pitch. */
    private static final float LANE_WHINE_EASE = 0.5F;

    private VelocityStateSounds() {}

    private enum Layer {
        /**
         * PHASE_HUM and LANE_WHINE share this sound but are keyed by layer, so both play together
         * when both gates are open.
         */
        PHASE_HUM(SoundEvents.BEACON_AMBIENT, p -> visual(p).phasing()) {
            @Override float targetVolume(final int age) {
                // Sine tremolo: full volume at the top of the cycle, reduced by the depth at the bottom.
                float cycle = 0.5F + 0.5F * Mth.sin(TWO_PI * age * PHASE_TREMOLO_HZ / 20F);
                return PHASE_VOLUME * (1F - PHASE_TREMOLO_DEPTH * cycle);
            }
            @Override float targetPitch(final int age) {
                return PHASE_PITCH;
            }
        },
        TIMELESS_BED(SoundEvents.AMBIENT_UNDERWATER_LOOP, p -> visual(p).timeless()) {
            @Override float targetVolume(final int age) {
                return TIMELESS_BED_VOLUME;
            }
            @Override float targetPitch(final int age) {
                return TIMELESS_BED_PITCH;
            }
        },
        TIMELESS_DRONE(SoundEvents.CONDUIT_AMBIENT, p -> visual(p).timeless()) {
            @Override float targetVolume(final int age) {
                // Slow sine pulse between half and full volume over TIMELESS_PULSE_TICKS.
                float cycle = 0.5F + 0.5F * Mth.sin(TWO_PI * age / TIMELESS_PULSE_TICKS);
                return TIMELESS_VOLUME * (0.5F + 0.5F * cycle);
            }
            @Override float targetPitch(final int age) {
                return TIMELESS_PITCH;
            }
        },
        TUNNEL_ROAR(SoundEvents.ELYTRA_FLYING, VelocityStateSounds::insideWormhole) {
            @Override float targetVolume(final int age) {
                return TUNNEL_ROAR_VOLUME;
            }
            @Override float targetPitch(final int age) {
                // This pitch target changes while a lane run is active; the step is smoothed by
                // the pitch easing.
                return TUNNEL_ROAR_PITCH + (VelocityLaneTransitClient.active() ? LANE_ROAR_PITCH_LIFT : 0F);
            }
        },
        TUNNEL_HEART(SoundEvents.WARDEN_HEARTBEAT, VelocityStateSounds::insideWormhole) {
            @Override float targetVolume(final int age) {
                return TUNNEL_HEART_VOLUME;
            }
            @Override float targetPitch(final int age) {
                return TUNNEL_HEART_PITCH;
            }
        },
        LANE_WHINE(SoundEvents.BEACON_AMBIENT, p -> VelocityLaneTransitClient.active()) {
            @Override float targetVolume(final int age) {
                // Sound ticks carry no partial tick, so 1F is passed. The whine stays silent until
                // the last quarter of the run; at exit 0.5 it is at volume 0.3 and pitch 1.6.
                return LANE_WHINE_VOLUME * VelocityLaneTransitClient.exit(1F);
            }
            @Override float targetPitch(final int age) {
                return Mth.lerp(VelocityLaneTransitClient.exit(1F), LANE_WHINE_PITCH_FROM, LANE_WHINE_PITCH_TO);
            }
            @Override float pitchEase() {
                return LANE_WHINE_EASE;
            }
            @Override float volumeEase() {
                return LANE_WHINE_EASE;
            }
        };

        final SoundEvent sound;
        final Predicate<LocalPlayer> gate;

        Layer(final SoundEvent sound, final Predicate<LocalPlayer> gate) {
            this.sound = sound;
            this.gate = gate;
        }

        /** Volume target for the instance's tick age. */
        abstract float targetVolume(int age);

        /** Pitch target for the instance's tick age. */
        abstract float targetPitch(int age);

        /** The pitch an instance starts from. */
        float startPitch() {
            // Instances start at the target pitch with no glide, while volume starts near zero and
            // fades in.
            return targetPitch(0);
        }

        /** Per-tick pitch easing factor. */
        float pitchEase() {
            return EASE;
        }

        /** Per-tick volume easing factor. */
        float volumeEase() {
            return EASE;
        }
    }

    /** One looping instance per layer; stopped instances are removed on the next tick. */
    private static final Map<Layer, Instance> PLAYING = new EnumMap<>(Layer.class);

    private static VelocityVisual visual(final LocalPlayer player) {
        return VelocityVisualState.of(player);
    }

    /** Shared gate for the tunnel loops: inside the tunnel (synced flag) or during a lane transit. */
    private static boolean insideWormhole(final LocalPlayer player) {
        return visual(player).tunnel() || VelocityLaneTransitClient.active();
    }

    static void tick(final Minecraft mc, final LocalPlayer local) {
        // Forget stopped instances first.
        PLAYING.values().removeIf(instance -> instance.isStopped() || !mc.getSoundManager().isActive(instance));
        // With no player, this adds nothing; existing instances stop themselves in their own tick.
        if (local == null) {
            return;
        }
        for (Layer layer : Layer.values()) {
            // The containsKey check keeps at most one instance per layer.
            if (layer.gate.test(local) && !PLAYING.containsKey(layer)) {
                Instance instance = new Instance(layer, local);
                PLAYING.put(layer, instance);
                mc.getSoundManager().play(instance);
            }
        }
    }

    private static final class Instance extends AbstractTickableSoundInstance {
        private final Layer layer;
        private final LocalPlayer player;
        private int age;

        private Instance(final Layer layer, final LocalPlayer player) {
            super(layer.sound, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.layer = layer;
            this.player = player;
            // Relative at offset 0, 0, 0 places the sound on the listener.
            this.looping = true;
            this.delay = 0;
            this.relative = true;
            this.x = 0;
            this.y = 0;
            this.z = 0;
            // Volume starts near silent and eases up. With EASE 0.12 toward 0.7, it reaches about
            // 0.10 after one tick.
            this.volume = 0.02F;
            this.pitch = layer.startPitch();
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            // Player removed or no longer the local player: stop.
            if (this.player.isRemoved() || mc.player != this.player) {
                this.stop();
                return;
            }
            if (!this.layer.gate.test(this.player)) {
                // Gate closed: fade out, then stop once silent.
                this.volume += (0F - this.volume) * this.layer.volumeEase();
                if (this.volume < SILENT) {
                    this.stop();
                }
                return;
            }
            // Age is frozen while fading out, so the tremolo or pulse resumes at the same phase if
            // the gate reopens.
            this.age++;
            this.volume += (this.layer.targetVolume(this.age) - this.volume) * this.layer.volumeEase();
            this.pitch += (this.layer.targetPitch(this.age) - this.pitch) * this.layer.pitchEase();
        }
    }
}
