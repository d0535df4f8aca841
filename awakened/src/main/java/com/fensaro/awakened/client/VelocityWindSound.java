package com.fensaro.awakened.client;

import com.fensaro.awakened.content.velocity.VelocityVisualState;
import com.fensaro.awakened.core.data.VelocityVisual;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * The gear wind: a client-only LOOPING sound for the local player, driven by the {@link VelocityVisual} gear.
 *
 * <p>Volume and pitch rise with the gear and EASE toward their target (no step jumps); once the visual stops running
 * the volume fades OUT before the sound stops. It also stops outright when the player is removed or is no longer the
 * local player.
 */
public final class VelocityWindSound extends AbstractTickableSoundInstance {

    /**
     * Each tick closes 12% of the remaining gap to the target, so about half the gap is gone after
     * 5 ticks (0.88^5 ≈ 0.53).
     */
    private static final float EASE = 0.12F;          // per-tick ease toward target
    private static final float VOLUME_BASE = 0.18F;
    private static final float VOLUME_PER_GEAR = 0.10F; // G5 ≈ 0.68
    private static final float PITCH_BASE = 0.70F;
    private static final float PITCH_PER_GEAR = 0.10F;  // G5 = 1.2
    private static final float SILENT = 0.01F;        // fade-out floor: below this the sound just stops

    private final LocalPlayer player;

    VelocityWindSound(LocalPlayer player) {
        super(SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
        this.player = player;
        this.looping = true;
        this.delay = 0;                               // no inter-loop wait
        this.relative = true;                          // positioned relative to the listener
        this.x = 0;
        this.y = 0;
        this.z = 0;
        // Starting above SILENT means an idle visual stops the sound only after 6 fading ticks
        // (0.02 × 0.88^6 ≈ 0.009), not at once.
        this.volume = 0.02F;                          // nearly silent; eases up to target on first tick
        this.pitch = PITCH_BASE;
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Despawned or no longer the local player: stop outright.
        if (this.player.isRemoved() || mc.player != this.player) {
            this.stop();
            return;
        }
        VelocityVisual vis = VelocityVisualState.of(this.player);
        if (!vis.running()) {
            // Fade OUT before stopping; once inaudible, stop for real.
            this.volume += (0.0F - this.volume) * EASE;
            // From the top-gear volume of about 0.68, the fade takes roughly 33 ticks to fall
            // below SILENT.
            if (this.volume < SILENT) {
                this.stop();
            }
            return;
        }
        // With the clamp, the targets stay within volume 0.18..0.68 and pitch 0.70..1.20 whatever
        // gear the visual reports.
        float g = Math.max(0, Math.min(5, vis.gear())); // gear clamped to 0..5
        // Ease toward the target so a gear change glides instead of stepping.
        this.volume += (VOLUME_BASE + VOLUME_PER_GEAR * g - this.volume) * EASE;
        this.pitch += (PITCH_BASE + PITCH_PER_GEAR * g - this.pitch) * EASE;
    }
}
