package com.fensaro.awakened.client;

import com.fensaro.awakened.content.AwakenedSounds;
import com.fensaro.awakened.content.entity.ArbiterEntity;
import com.fensaro.awakened.content.entity.ArbiterWhipEntity;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Ambient sound around the Arbiter: a kneel drone while a living Arbiter kneels nearby, and a chain
 * rattle while a whip head is in a rattling chain mode nearby.
 *
 * <p>Both are derived each tick from the entities the client renders, nothing is synced for them.
 * Each voice follows the nearest matching entity within {@link #RANGE}: full volume inside
 * {@link #FULL_RANGE}, fading linearly to silence at {@link #RANGE}.
 */
public final class ArbiterCourtSound {
    /** Peak volume of either voice. */
    private static final float BASE = 0.15f;
    private static final double FULL_RANGE = 12.0;
    private static final double RANGE = 48.0;
    private static final float EASE = 0.12f;
    private static final float SILENT = 0.004f;
    /**
     * NaN marks "nothing in range". nearer() and duck() test for it explicitly.
     */
    private static final double OFF = Double.NaN;

    private static final Voice KNEEL = new Voice(AwakenedSounds.ARBITER_KNEEL_DRONE, 1.0f);
    private static final Voice CHAIN = new Voice(AwakenedSounds.ARBITER_CHAIN_RATTLE, 1.0f);

    private ArbiterCourtSound() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(ArbiterCourtSound::onClientTick);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        double kneel = OFF;
        double chain = OFF;
        if (mc.level != null && mc.player != null && !mc.player.isRemoved()) {
            for (Entity entity : mc.level.entitiesForRendering()) {
                if (entity.isRemoved()) {
                    continue;
                }
                if (entity instanceof ArbiterEntity judge) {
                    // deathTime must also be zero, so an Arbiter that is kneeling during its death
                    // animation is excluded.
                    if (judge.isKneeling() && !judge.isDeadOrDying() && judge.deathTime == 0) {
                        kneel = nearer(kneel, judge.distanceToSqr(mc.player));
                    }
                } else if (entity instanceof ArbiterWhipEntity head && rattles(head)) {
                    chain = nearer(chain, head.distanceToSqr(mc.player));
                }
            }
        }
        // Always tick both voices so a voice with nothing in range can fade out.
        KNEEL.tick(mc, kneel);
        CHAIN.tick(mc, chain);
    }

    /** Chain mode 2 always rattles; mode 1 rattles once the head is at least 4 ticks old. */
    private static boolean rattles(ArbiterWhipEntity head) {
        byte mode = head.chainMode();
        return mode == 2 || (mode == 1 && head.tickCount >= 4);
    }

    private static double nearer(double best, double distanceSq) {
        // Squared distances are compared first, so only entities within RANGE pay for the sqrt.
        if (distanceSq > RANGE * RANGE) {
            return best;
        }
        double d = Math.sqrt(distanceSq);
        // The first in-range entity replaces the NaN. After that, only a strictly closer one wins.
        return Double.isNaN(best) || d < best ? d : best;
    }

    /** Distance → volume: {@link #BASE} inside {@link #FULL_RANGE}, 0 at {@link #RANGE} and when off. */
    private static float duck(double distance) {
        if (Double.isNaN(distance)) {
            return 0.0f;
        }
        if (distance <= FULL_RANGE) {
            return BASE;
        }
        // The fade is linear between 12 and 48 blocks. For example, at 30 blocks the factor is 1 −
        // 18/36 = 0.5, so the volume is 0.075.
        return BASE * (float) Math.max(0.0, 1.0 - (distance - FULL_RANGE) / (RANGE - FULL_RANGE));
    }

    /**
     * One voice: holds at most one playing instance and starts it only while something is in range.
     * The instance reads the latest distance each sound tick and fades itself out when nothing is.
     */
    private static final class Voice {
        private final Supplier<SoundEvent> sound;
        private final float pitch;
        private double distance = OFF;
        private Instance playing;
        /** The level the current instance was started in; a different level means the instance is stale. */
        private ClientLevel startedIn;

        private Voice(Supplier<SoundEvent> sound, float pitch) {
            this.sound = sound;
            this.pitch = pitch;
        }

        private void tick(Minecraft mc, double distance) {
            this.distance = distance;
            // A level change drops the reference so a new instance can be started in the current
            // level.
            if (playing != null && (playing.isStopped() || !mc.getSoundManager().isActive(playing)
                    || mc.level != startedIn)) {
                playing = null; // ended itself or belongs to another level
                startedIn = null;
            }

            // A new instance is started only when something is in range and a level is loaded.
            if (!Double.isNaN(distance) && playing == null && mc.level != null) {
                playing = new Instance(this);
                startedIn = mc.level;
                mc.getSoundManager().play(playing);
            }
        }
    }

    private static final class Instance extends AbstractTickableSoundInstance {
        private final Voice voice;

        private Instance(Voice voice) {
            // HOSTILE routes both voices through the hostile-creatures volume slider.
            super(voice.sound.get(), SoundSource.HOSTILE, SoundInstance.createUnseededRandom());
            this.voice = voice;
            looping = true;
            delay = 0;
            relative = true; // played at the listener
            x = y = z = 0;
            volume = 0.001f;
            pitch = voice.pitch;
        }

        @Override
        public void tick() {
            if (Minecraft.getInstance().level == null) {
                stop(); // no level — end the sound
                return;
            }
            float target = duck(voice.distance);
            volume += (target - volume) * EASE;
            // The instance stops only once the target is zero and the eased volume is at or below
            // 0.004. From 0.15 with 0.12 easing, that takes about 28 ticks.
            if (target <= 0.0f && volume <= SILENT) {
                stop(); // faded out to silence
            }
        }
    }
}
