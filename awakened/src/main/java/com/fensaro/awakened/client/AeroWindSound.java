package com.fensaro.awakened.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The wind loop for the aerokinetic power: a looping {@link AbstractTickableSoundInstance} playing
 * {@code elytra_flying} while the local player is flying or gliding. Volume and pitch ease toward
 * targets that depend on the mode and rise with the player's current speed; flight is louder and
 * higher-pitched than gliding.
 *
 * <p>The sound is played relative to the listener and stops as soon as neither mode is active, the
 * power changes, or the player it was started for is gone.
 */
public final class AeroWindSound {

    /** Speed (blocks/tick) at which the speed ramp saturates. */
    private static final double TOP_SPEED = 1.35;
    /**
     * Each tick, volume and pitch close 12% of the gap to their targets.
     */
    private static final float EASE = 0.12f;
    private static final float GLIDE_VOLUME = 0.55f;
    private static final float FLIGHT_VOLUME = 0.75f;
    private static final float GLIDE_PITCH = 0.55f;   // a broad, settled rush
    private static final float FLIGHT_PITCH = 0.75f;  // a higher roar
    /** The currently playing loop, or null. */
    private static Instance playing;

    private AeroWindSound() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(AeroWindSound::onClientTick);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The instance can stop itself in tick(). Clearing the slot lets a fresh loop start on the
        // next activation.
        if (playing != null && (playing.isStopped() || !mc.getSoundManager().isActive(playing))) {
            playing = null; // stopped on its own — free the slot
        }

        LocalPlayer player = mc.player;
        // Only the "aerokinetic" power id counts; any other power stops the loop.
        boolean active = player != null && "aerokinetic".equals(ClientPowerState.get().powerId()) && (AeroClientState.flying() || AeroClientState.gliding());

        // At most one loop is held at a time, so a new one starts only once the slot is empty.
        if (active && playing == null) {
            playing = new Instance(player);
            mc.getSoundManager().play(playing);
        } else if (!active && playing != null) {
            mc.getSoundManager().stop(playing);
            playing = null;
        }
    }

    private static final class Instance extends AbstractTickableSoundInstance {

        private final LocalPlayer player;

        private Instance(LocalPlayer player) {
            super(SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.player = player;
            looping = true;
            delay = 0; // continuous loop
            relative = true; // follows the listener, never a point source
            x = y = z = 0;
            // The loop starts almost silent, and the easing in tick() fades it in.
            volume = 0.02f;
            pitch = GLIDE_PITCH;
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            // A different local player object, such as after respawn or rejoin, also ends this
            // loop.
            if (player.isRemoved() || mc.player != player) {
                stop(); // the player this loop was started for is gone
                return;
            }
            boolean flying = AeroClientState.flying();
            boolean gliding = AeroClientState.gliding();
            if (!flying && !gliding) {
                stop();
                return;
            }
            // Flight takes precedence over gliding for the target levels.
            float targetVolume = flying ? FLIGHT_VOLUME : GLIDE_VOLUME;
            float targetPitch = flying ? FLIGHT_PITCH : GLIDE_PITCH;
            // The fraction is the player's movement length over 1.35, clamped to 0..1.
            float speedFrac = (float) Mth.clamp(player.getDeltaMovement().length() / TOP_SPEED, 0.0, 1.0);
            // Volume scales with speed from a floor; pure gliding has a lower floor and a steeper pitch rise.
            float speedWeight = gliding && !flying ? 0.55f + 0.45f * speedFrac : 0.75f + 0.25f * speedFrac;
            float pitchRise = gliding && !flying ? 0.35f : 0.15f;
            volume += (targetVolume * speedWeight - volume) * EASE;
            // The pitch target for gliding spans 0.55..0.90, and for flight 0.75..0.90.
            pitch += (targetPitch + speedFrac * pitchRise - pitch) * EASE;
        }
    }
}
