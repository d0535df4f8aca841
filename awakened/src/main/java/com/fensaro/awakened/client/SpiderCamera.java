package com.fensaro.awakened.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-only camera feel: the <b>lateral bank</b> into swing turns, the <b>float lift</b> when
 * a swing is released, the <b>strike flip</b> on the finisher and the <b>zip dip</b>. All of it
 * is applied in {@code ComputeCameraAngles} and touches no input.
 *
 * <p>Roll gets the bank plus the glide camera roll; pitch gets the lift, flip and dip summed.
 */
public final class SpiderCamera {

    /**
     * Bank target is lateral speed × 16, capped at 11°. For example, 0.5 blocks/tick gives 8°, and
     * 0.7 gives 11.2°, clamped to 11°.
     */
    private static final float MAX_BANK = 11.0F;        // degrees, reached at full bank speed
    private static final float BANK_PER_SPEED = 16.0F;  // degrees per block/tick of lateral speed
    private static final float BANK_EASE = 0.30F;       // per-tick approach toward target

    private static final float FLOAT_RISE = 0.7F;       // degrees of instant upward pitch kick
    /**
     * Starting at 0.7°, the lift drops below the 0.02 cutoff after about 22 ticks (0.7 × 0.85^22 ≈
     * 0.019).
     */
    private static final float FLOAT_DECAY = 0.85F;     // per-tick settle back to level

    // Web-fling zip camera dip — degrees of downward pitch at the dip's peak.
    private static final int ZIP_DIP_TICKS = 4;
    private static final float ZIP_DIP_PITCH = 6.0F;

    // Finisher strike flip — fixed-length sine, magnitude scaled by intensity.
    private static final int FLIP_TICKS = 8;
    // Ticks of impact freeze at strike start, before the flip plays.
    private static final int HITSTOP_TICKS = 2;
    // Degrees of pitch at full intensity.
    private static final float FLIP_MAX_PITCH = 65.0F;

    private static float bank;
    private static float prevBank;
    private static float floatLift;
    private static float prevFloatLift;
    private static boolean wasSwinging;

    // Strike flip animation state.
    private static int flipTicks;
    private static int hitstopTicks;
    private static float flipIntensity;
    private static float flipPitch;
    private static float prevFlipPitch;

    // Zip camera dip animation state.
    private static int zipDipTicks;
    private static float zipDipPitch;
    private static float prevZipDipPitch;

    private SpiderCamera() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(SpiderCamera::onClientTick);
        gameBus.addListener(SpiderCamera::onCameraAngles);
    }

    /**
     * Start the finisher's camera flip: a short hitstop freeze, then a fixed-length pitch bell
     * scaled by {@code intensity} (clamped to 0..1).
     */
    public static void triggerStrikeFlip(float intensity) {
        // The flip peak runs from 45% of FLIP_MAX_PITCH at intensity 0 (29.25°) up to 65° at
        // intensity 1.
        flipIntensity = Mth.clamp(intensity, 0.0F, 1.0F);
        flipTicks = FLIP_TICKS;
        hitstopTicks = HITSTOP_TICKS;
        // Zeroing both ends makes a retrigger start from level instead of blending out of the
        // previous flip.
        prevFlipPitch = 0.0F;
        flipPitch = 0.0F;
    }

    /**
     * True while a finisher strike is frozen at its impact frame.
     */
    public static boolean inHitstop() {
        return hitstopTicks > 0;
    }

    /**
     * Start a camera dip for a web-fling zip. Composes with the strike-flip pitch (they share
     * the camera-angle event).
     */
    public static void triggerZipDip() {
        zipDipTicks = ZIP_DIP_TICKS;
        prevZipDipPitch = 0.0F;
        zipDipPitch = 0.0F;
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Previous values are copied before any early return. While paused they then equal the
        // current values, so the render lerp shows a still frame.
        prevBank = bank;
        prevFloatLift = floatLift;
        prevFlipPitch = flipPitch;
        prevZipDipPitch = zipDipPitch;

        boolean spider = mc.player != null && "spider".equals(ClientPowerState.get().powerId());
        boolean swinging = spider && SpiderClientState.swinging();
        boolean hanging = swinging && SpiderClientState.hanging();

        // With no player, swing-related state is cleared so the next session starts level.
        if (mc.player == null) {
            floatLift = 0.0F;
            bank = 0.0F;
            zipDipTicks = 0;
            zipDipPitch = 0.0F;
            wasSwinging = false;
            return;
        }
        // Effects freeze while the game is paused.
        if (mc.isPaused()) return;
        // Falling edge: the swing just ended — begin the lift.
        if (wasSwinging && !swinging) {
            floatLift = FLOAT_RISE;
        }
        wasSwinging = swinging;

        // Bank: project player velocity onto the camera's right axis; sustained lateral speed
        // (a turn) banks into it, straight flight settles level. Off while hanging.
        float bankTarget = 0.0F;
        if (swinging && !hanging) {
            var player = mc.player;
            var v = player.getDeltaMovement();
            var look = player.getLookAngle();
            // Camera-right on the horizontal plane = look.cross(up).
            var right = new Vec3(look.x, 0.0, look.z).normalize().cross(new Vec3(0.0, 1.0, 0.0));
            double lateral = v.x * right.x + v.z * right.z;
            bankTarget = (float) Mth.clamp(lateral * BANK_PER_SPEED, -MAX_BANK, MAX_BANK);
        }
        // Each tick closes 30% of the remaining gap. Toward a 10° target from 0 that gives 3°,
        // 5.1°, 6.57°, and so on.
        bank += (bankTarget - bank) * BANK_EASE;

        floatLift *= FLOAT_DECAY;
        // Settle the float exactly to level rather than chasing an asymptote forever.
        if (floatLift < 0.02F) floatLift = 0.0F;

        advanceStrikeFlip();
        advanceZipDip();
    }

    private static void advanceZipDip() {
        if (zipDipTicks > 0) {
            zipDipTicks--;
            // Sine bell: up to the peak pitch and back to zero.
            float phase = 1.0F - (float) zipDipTicks / ZIP_DIP_TICKS;
            zipDipPitch = ZIP_DIP_PITCH * (float) Math.sin(phase * Math.PI);
        } else {
            zipDipPitch = 0.0F;
        }
    }

    private static void advanceStrikeFlip() {
        // The hitstop always finishes before the flip advances, so a strike spans 2 frozen ticks
        // plus 8 flip ticks.
        if (hitstopTicks > 0) {
            // Impact freeze: hold the camera still.
            hitstopTicks--;
            flipPitch = 0.0F;
            return;
        }
        if (flipTicks > 0) {
            flipTicks--;
            // Sine bell pitching the camera down and back, scaled by intensity.
            float phase = 1.0F - (float) flipTicks / FLIP_TICKS;
            float bell = (float) Math.sin(phase * Math.PI);
            flipPitch = FLIP_MAX_PITCH * (0.45F + 0.55F * flipIntensity) * bell;
        } else {
            flipPitch = 0.0F;
        }
    }

    private static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        float partial = (float) event.getPartialTick();
        // The glide's camera roll and the swing bank share one roll write.
        float roll = Mth.lerp(partial, prevBank, bank)
                + SpiderSwingController.glideCameraRollDeg(partial);
        float lift = Mth.lerp(partial, prevFloatLift, floatLift);
        float flip = 0.0F;
        // No flip during the hitstop or while the camera is forced.
        if (hitstopTicks <= 0 && !ForcedCamera.active()) {
            flip = Mth.lerp(partial, prevFlipPitch, flipPitch);
        }
        float dip = Mth.lerp(partial, prevZipDipPitch, zipDipPitch);
        // Lift is never negative, so it needs no abs check. Negligible totals leave the event
        // untouched.
        if (Math.abs(roll) < 0.02F && lift < 0.02F && Math.abs(flip) < 0.02F && Math.abs(dip) < 0.02F) return;

        event.setRoll(event.getRoll() + roll);
        // Negative pitch looks up, so the lift raises the view while flip and dip push it down.
        event.setPitch(event.getPitch() - lift + flip + dip);
    }
}
