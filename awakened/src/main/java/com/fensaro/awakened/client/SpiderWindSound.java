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
 * Looping wind while webbing ({@link SpiderSwingController#active}), client-local and shared by swinging
 * and gliding. Pitch and volume ease towards a speed-dependent target each tick.
 */
public final class SpiderWindSound {
    private SpiderWindSound() {
    }

    /** Speed at which the wind reaches full volume and pitch. */
    private static final float TOP = 1.6F;
    /** Per-tick approach rate of pitch/volume to their target. */
    private static final float EASE = 0.25F;

    /**
     * The wind instance now playing, or null. At most one exists, because a new one starts only
     * when this is null.
     */
    private static Instance playing;

    public static void register(IEventBus gameBus) {
        gameBus.addListener(SpiderWindSound::onClientTick);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The sound can end without our stop() running; drop the stale reference so a new one can start.
        if (playing != null && (playing.isStopped() || !mc.getSoundManager().isActive(playing))) {
            playing = null;
        }
        LocalPlayer player = mc.player;
        boolean on = player != null && SpiderSwingController.active();
        if (on) {
            if (playing == null) {
                // A new instance starts quiet and low (volume 0.02, pitch 0.8) and eases up from
                // there.
                playing = new Instance(player);
                mc.getSoundManager().play(playing);
            }
        } else if (playing != null) {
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
            delay = 0;
            relative = true; // played relative to the listener
            // Because the sound is relative, a zero offset keeps it on the listener, so distance
            // never fades it.
            x = y = z = 0.0;
            volume = 0.02f;
            pitch = 0.8f;
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            // Stopping here is enough. onClientTick sees isStopped() on the next tick and clears
            // its reference.
            if (player.isRemoved() || mc.player != player || !SpiderSwingController.active()) {
                stop();
                return;
            }
            float speed = (float) player.getDeltaMovement().length();
            float s = Mth.clamp(speed / TOP, 0f, 1f);
            float a = EASE;
            // Targets are volume 0.6·s² and pitch 0.8 to 1.3. At speed 0.8, s = 0.5, so volume
            // heads for 0.15 and pitch for 1.05, closing a quarter of the gap each tick.
            volume += (0.6f * s * s - volume) * a;
            pitch += (0.8f + 0.5f * s - pitch) * a;
        }
    }
}
