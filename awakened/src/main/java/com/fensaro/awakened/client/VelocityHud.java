package com.fensaro.awakened.client;

import com.fensaro.awakened.content.velocity.Gearbox;
import com.fensaro.awakened.content.velocity.VelocityVisualState;
import com.fensaro.awakened.core.data.VelocityVisual;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Client audio feedback for the velocity gearbox: a tone on a gear shift while overdriving, and the
 * OFF-AUTO "shift window" ready ping. Driven from the client tick.
 */
public final class VelocityHud {
    /** The OFF-AUTO shift-window ping: quieter and higher than the shift note. */
    private static final float READY_PITCH_BASE = 1.2F;
    /**
     * Ready ping pitch follows the earned gear; for example, earned gear 3 gives 1.2 + 0.1 × 3 =
     * 1.5.
     */
    private static final float READY_PITCH_PER_GEAR = 0.1F;
    private static final float READY_VOLUME = 0.25F;

    /** Audible shift: only while overdriving. */
    private static final float CHIME_PITCH_BASE = 0.8F;
    /**
     * Shift note pitch follows the new gear; for example, gear 4 gives 0.8 + 0.1 × 4 = 1.2.
     */
    private static final float CHIME_PITCH_PER_GEAR = 0.1F;
    private static final float CHIME_VOLUME = 0.7F;

    /** Sentinel for {@link #lastGear}/{@link #lastEarnedGear}/{@link #lastPlayerId}: no player state seen
     *  yet. */
    private static final int UNKNOWN = -1;

    private static int lastGear = UNKNOWN;
    private static int lastEarnedGear = UNKNOWN;
    /** The entity id of the player these tick-state comparisons were last measured against, or
     *  {@link #UNKNOWN} if none yet. Stored as an id rather than the player reference, which is replaced
     *  on respawn. */
    private static int lastPlayerId = UNKNOWN;

    private VelocityHud() {}

    /** Client tick: play the shift note when the gear changes while overdriving, and ping once when the
     *  earned gear climbs past the chosen gear in OFF-AUTO. Edge-detected so the sounds fire once per
     *  change rather than repeating every tick. */
    public static void tickChime(LocalPlayer local) {
        // Without a player or the velocity power, all three fields reset, so on re-entry nothing
        // is compared against gears from before the exit.
        if (local == null || !"velocity".equals(ClientPowerState.get().powerId())) {
            lastGear = UNKNOWN;
            lastEarnedGear = UNKNOWN;
            lastPlayerId = UNKNOWN;
            return;
        }
        // A different player (e.g. after respawn): reseed rather than compare against stale gears.
        if (local.getId() != lastPlayerId) {
            lastPlayerId = local.getId();
            lastGear = UNKNOWN;
            lastEarnedGear = UNKNOWN;
        }
        VelocityVisual vis = VelocityVisualState.of(local);
        int gear = vis.gear();
        // Shift note: any gear change while overdriving, except an idle drop back to the earned gear.
        if (lastGear != UNKNOWN && gear != lastGear && vis.overdrive()
                && !idleDown(vis, gear)) {
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.NOTE_BLOCK_BELL.value(), CHIME_PITCH_BASE + CHIME_PITCH_PER_GEAR * gear, CHIME_VOLUME));
        }
        // Ready ping: the OFF-AUTO shift window just opened.
        if (readyPing(vis)) {
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.NOTE_BLOCK_PLING.value(), READY_PITCH_BASE + READY_PITCH_PER_GEAR * vis.earnedGear(), READY_VOLUME));
        }
        // Both fields update every tick, even when no sound plays, so each check compares against
        // the previous tick only.
        lastGear = gear;
        lastEarnedGear = vis.earnedGear();
    }

    /** True when, while overdriving with auto-shift off, the earned gear just rose and now exceeds the
     *  chosen gear. */
    private static boolean readyPing(VelocityVisual vis) {
        // Rising edge only: staying above the chosen gear does not ping again. On the first tick
        // after a reseed it never fires, even if earned already exceeds chosen.
        return lastEarnedGear != UNKNOWN && vis.overdrive()
            && vis.earnedGear() > lastEarnedGear && vis.earnedGear() > vis.chosen()
            && !PassiveToggleClient.enabled(Gearbox.AUTO);
    }

    /** A shift down to the earned gear while not sprinting: the idle fall-back, which stays silent. */
    private static boolean idleDown(VelocityVisual vis, int gear) {
        // Only downward shifts count, so an upward shift that lands on the earned gear still plays
        // the note.
        return gear < lastGear
            && !vis.sprinting()
            && gear == vis.earnedGear();
    }
}
