/*
 * Plays looping, layered jet audio for the local player while the Exo-Savant power is active and
 * the suit is flying without sputtering. A client-tick listener keeps at most one Instance per
 * Layer in PLAYING. It starts any layer that is missing, and it stops and clears every layer once
 * that condition fails. Finished or inactive instances are pruned first so they can be restarted.
 * Each Instance ticks itself, easing volume and pitch toward its Layer's targets. Those targets
 * come from the ExoVisual attachment and a speed fraction, and each Instance stops itself on the
 * same flight checks the listener uses.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.ExoVisual;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Exo-Savant jet audio: three layers — TURBINE (the core's whine, up in pitch
 * with speed), RUSH (wind at speed), THRUST (the jet exhaust) — plus an
 * AFTERBURN layer while the afterburner is on. Outside jet mode only the turbine
 * hums quietly. Volume and pitch ease toward their targets; one instance per
 * layer for the local player; silent while sputtering.
 */
public final class ExoJetSound {

    /**
     * Each constant supplies a sound event, an easing rate, and target volume and pitch as
     * functions of the visual state and the speed fraction s, which ranges from 0 to 1.
     */
    private enum Layer {
        TURBINE       (SoundEvents.BEACON_AMBIENT,   0.15f) {
            float targetVolume(ExoVisual vis, float s) {
                if (!vis.jet()) return 0.16f;            // the core always hums
                // At s=1 with the afterburner on, the target is 0.50 + 0.25 + 0.20 = 0.95; at rest
                // in jet mode it is 0.50.
                return 0.50f + 0.25f * s + (vis.afterburner() ? 0.20f : 0f);
            }

            float targetPitch(ExoVisual vis, float s) {
                if (!vis.jet()) return 0.80f;
                // At s=0.5 without the afterburner the pitch is 0.72 + 0.275 = 0.995; at s=1 with
                // the afterburner it is 1.42, under the 2.0 cap.
                return Math.min(2.0F, 0.72f + 0.55f * s + (vis.afterburner() ? 0.15f : 0f));
            }
        },
        RUSH          (SoundEvents.ELYTRA_FLYING,    0.25f) {
            float targetVolume(ExoVisual vis, float s) {
                // The volume is quadratic in speed so the wind stays faint when slow: s=0.5 gives
                // about 0.14, and s=1 gives 0.55, or 0.70 with the afterburner.
                return vis.jet() ? 0.55f * s * s + (vis.afterburner() ? 0.15f : 0f) : 0f;
            }

            float targetPitch(ExoVisual vis, float s)  {
                return 0.85f + 0.35f * s;
            }
        },
        THRUST        (SoundEvents.ELYTRA_FLYING, 0.30f) {
            float targetVolume(ExoVisual vis, float s) {
                if (!vis.jet()) return 0f;
                return 0.30f + 0.35f * s + (vis.afterburner() ? 0.30f : 0f);
            }

            float targetPitch(ExoVisual vis, float s)  {
                // The afterburner lowers the exhaust pitch by 0.05, so at s=1 the pitch is 0.55
                // with it or 0.60 without.
                return (vis.afterburner() ? 0.45f : 0.50f) + 0.10f * s;
            }
        },
        AFTERBURN     (SoundEvents.BLAZE_BURN, 0.30f) {
            float targetVolume(ExoVisual vis, float s) {
                return vis.jet() && vis.afterburner() ? 0.45f : 0f;
            }

            float targetPitch(ExoVisual vis, float s)  {
                return 0.55f;
            }
        };

        final SoundEvent sound;
        /** How fast the current values chase the targets (per tick). */
        final float ease;

        Layer(SoundEvent sound, float ease) {
            this.sound = sound;
            this.ease  = ease;
        }

        abstract float targetVolume(ExoVisual vis, float s);

        abstract float targetPitch(ExoVisual vis, float s);
    }

    /** Flight speed that maps to a speed fraction of 1. */
    private static final float TOP_MS = 52f;

    /**
     * Maps each layer to the instance handed to the sound manager; the tick handler checks it to
     * avoid starting a layer twice.
     */
    private static final Map<Layer, Instance> PLAYING = new EnumMap<>(Layer.class);

    private ExoJetSound() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(ExoJetSound::onClientTick);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Drops instances that stopped themselves or that the sound manager no longer plays, so
        // the loop below can start a fresh one for that layer on this same tick.
        PLAYING.values().removeIf(instance -> instance.isStopped() || !mc.getSoundManager().isActive(instance));

        // Only the local player's own suit.
        LocalPlayer player = mc.player;
        // The engine counts as on only for the local player holding the exosavant power while
        // flying and not sputtering.
        boolean engineOn = player != null
                && "exosavant".equals(ClientPowerState.get().powerId())
                && flying(player);

        if (engineOn) {
            for (Layer layer : Layer.values()) {
                if (!PLAYING.containsKey(layer)) {
                    Instance instance = new Instance(layer, player);
                    PLAYING.put(layer, instance);
                    mc.getSoundManager().play(instance);
                }
            }
        } else if (!PLAYING.isEmpty()) {
            // Stops what remains and empties the map, so the next engine start begins every layer
            // from scratch.
            PLAYING.values().forEach(mc.getSoundManager()::stop);
            PLAYING.clear();
        }
    }

    private static boolean flying(LocalPlayer player) {
        ExoVisual vis = player.getData(AwakenedAttachments.EXO_VISUAL);
        return vis.flying() && !vis.sputtering();
    }

    private static final class Instance extends AbstractTickableSoundInstance {
        private final Layer layer;
        private final LocalPlayer player;

        private Instance(Layer layer, LocalPlayer player) {
            super(layer.sound, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.layer  = layer;
            this.player = player;
            looping = true;
            delay = 0;
            // A relative sound at the origin stays on the listener regardless of where the player
            // moves.
            relative = true;
            x = y = z = 0d;
            // Starting near silence lets the first ticks fade the layer in, while pitch starts at
            // its zero-speed target.
            volume = 0.02f;
            pitch  = layer.targetPitch(player.getData(AwakenedAttachments.EXO_VISUAL), 0f);
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            // Ends the loop once this player entity is removed or mc.player now refers to a
            // different object.
            if (player.isRemoved() || mc.player != player) {
                stop();
                return;
            }
            ExoVisual vis = player.getData(AwakenedAttachments.EXO_VISUAL);
            if (!vis.flying() || vis.sputtering()) {
                stop();
                return;
            }
            // A flight speed of 26 gives s = 0.5, and anything at or above 52 clamps to 1.
            float s = Mth.clamp(vis.flightSpeed() / TOP_MS, 0f, 1f);
            // Each tick closes the share ease of the remaining gap: TURBINE (ease 0.15) going from
            // 0.16 toward 0.95 rises by 0.1185 on its first tick.
            volume += (layer.targetVolume(vis, s) - volume) * layer.ease;
            pitch  += (layer.targetPitch(vis, s) - pitch) * layer.ease;
        }
    }
}
