package com.fensaro.awakened.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Temporarily forces a third-person camera while a power is in use.
 *
 * <br>{@link #force(int)} latches THIRD_PERSON_BACK for a number of ticks. {@link #force(int, int)}
 * does the same and also swaps the camera entity onto another entity, while the view angles keep
 * following the local player's rotation. The swap is taken at most once per window and ends the
 * window early when that entity is gone.
 *
 * <br>Ending the window puts the player back as the camera entity and restores the saved camera
 * type. The window counts client ticks and does not run down while the game is paused.
 */
public final class ForcedCamera {

    /**
     * saved is captured only when a window opens, so renewing an active window never overwrites it
     * with the forced THIRD_PERSON_BACK.
     */
    private static boolean active;
    private static int ticksLeft;
    private static CameraType saved;
    /** Whether this window swapped the player out as the camera entity, so we swap it back. */
    private static boolean cameraSwapped;
    /** The entity the swap pointed the camera at; the window ends when it is gone. -1 = unswapped. */
    private static int orbitEntityId = -1;

    private ForcedCamera() {
    }

    public static boolean active() {
        return active;
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(ForcedCamera::onClientTick);
        gameBus.addListener(ForcedCamera::onCameraAngles);
    }

    /**
     * Latch third person for {@code ticks} ticks, renewing the window if already active.
     * A non-positive {@code ticks} ends the window immediately.
     */
    public static void force(int ticks) {
        force(ticks, -1);
    }

    /**
     * Latch third person for {@code ticks} ticks, renewing the window if already active, and — the
     * first time the window claims it — swap the view onto the entity with {@code orbitEntityId}.
     * Later calls in the same window do not re-aim. If that entity is not found, no swap is taken;
     * third person still is. A non-positive {@code ticks} ends the window immediately.
     */
    public static void force(int ticks, int orbitEntityId) {
        Minecraft mc = Minecraft.getInstance();
        // A non-positive tick count ends the window at once; restore() does nothing when no window
        // is open.
        if (ticks <= 0) {
            restore(mc);
            return;
        }
        // Only the opening call records the player's camera type, so renewals keep the original
        // type to restore.
        if (!active) {
            saved = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            active = true;
        }
        // The swap is taken at most once per window, so a later call with a different id does not
        // re-aim. It needs both a level and a player.
        if (orbitEntityId >= 0 && !cameraSwapped && mc.level != null && mc.player != null) {
            Entity orb = mc.level.getEntity(orbitEntityId);
            if (orb != null) {
                // restore() puts the player back.
                mc.setCameraEntity(orb);
                cameraSwapped = true;
                ForcedCamera.orbitEntityId = orbitEntityId;
            }
        }
        // The count is replaced, not added to, so renewing with fewer ticks shortens the window.
        ticksLeft = ticks;
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        if (!active) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            restore(mc);
            return;
        }
        // This check runs before the pause check, so a removed entity ends the window even while
        // the game is paused.
        if (cameraSwapped) {
            // The followed entity is gone — hand the camera back.
            Entity orb = mc.level == null ? null : mc.level.getEntity(orbitEntityId);
            if (orb == null || orb.isRemoved()) {
                restore(mc);
                return;
            }
        }
        if (mc.isPaused()) {
            // A paused game must not eat the window.
            return;
        }
        // For example, force(20) restores on the 20th unpaused client tick after the call.
        if (--ticksLeft <= 0) {
            restore(mc);
        }
    }

    /** While the view is on another entity, drive yaw and pitch from the local player's rotation
     * and zero the roll, so the camera looks where the player looks. */
    private static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!active || !cameraSwapped) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        // Using the partial tick makes the view follow the player's interpolated rotation between
        // ticks.
        event.setYaw(player.getViewYRot((float) event.getPartialTick()));
        event.setPitch(player.getViewXRot((float) event.getPartialTick()));
        event.setRoll(0.0f);
    }

    private static void restore(Minecraft mc) {
        if (!active) {
            return;
        }
        // saved is not cleared here; the next window overwrites it before reading it.
        active = false;
        ticksLeft = 0;
        if (cameraSwapped) {
            cameraSwapped = false;
            orbitEntityId = -1;
            // With no player the camera entity is left as it is, but the swap flags are still
            // reset.
            if (mc.player != null) {
                mc.setCameraEntity(mc.player);
            }
        }
        if (saved != null) {
            mc.options.setCameraType(saved);
        }
    }
}
