package com.fensaro.awakened.client;

import com.fensaro.awakened.content.earth.MechMotion;
import com.fensaro.awakened.content.earth.StoneMechEntity;
import com.fensaro.awakened.core.net.StoneMechActionPayload;
import com.fensaro.awakened.core.net.StoneMechInputPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Piloting the Stone Mech. The local player is hidden and the camera moves to the mech. Each tick the
 * pilot's inputs are sent to the server, and the mech's movement is also predicted locally with
 * {@link MechMotion}. Actions (swing, boulder, dismount) are sent as {@link StoneMechActionPayload}s.
 */
public final class StoneMechPilot {
    private StoneMechPilot() {}

    private static boolean active;
    /** Entity id of the mech being piloted. */
    private static int targetId = -1;
    private static boolean sneakHeld;

    /**
     * Action codes sent from this class are 0 for the swing, 1 for the boulder and 2 for the
     * dismount.
     */
    public static void register(IEventBus gameBus) {
        gameBus.addListener(StoneMechPilot::onComputeCameraAngles);
        // While piloting, the attack click is the mech's swing command.
        ClickClaims.add(StoneMechPilot::isActive, () -> send(new StoneMechActionPayload(0)));
        // The use key triggers the boulder action.
        gameBus.addListener(StoneMechPilot::onUse);
        gameBus.addListener(StoneMechPilot::onPreClientTick);
        // Hide our own hand while piloting.
        gameBus.addListener(StoneMechPilot::onRenderHand);
    }

    public static boolean isActive() { return active; }

    /**
     * Starts (or retargets) piloting the given mech. A negative id stops piloting; an id that doesn't
     * resolve to a mech is ignored.
     */
    public static void start(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        // Stopping is idempotent, so a negative id is harmless when not piloting.
        if (entityId < 0) { stop(); return; }
        // If the mech isn't loaded on the client, nothing changes, including any piloting already
        // in progress.
        if (mc.level == null || mc.player == null || !(mc.level.getEntity(entityId) instanceof StoneMechEntity mech)) return;
        // When retargeting while active, sneakHeld and the hidden flag stay as they are. Only the
        // target and camera change.
        if (!active) {
            // Remember whether sneak is already held, so the press used to mount can't instantly dismount;
            // dismounting needs a fresh press.
            sneakHeld = mc.options.keyShift.isDown();
            active = true;
            MeldHidden.set(mc.player.getId(), true);
        }
        targetId = entityId;
        mc.setCameraEntity(mech);
    }

    /** Stops piloting and returns the camera to the player. */
    public static void stop() {
        // Calling this when not piloting does nothing.
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        active = false;
        targetId = -1;
        // Clearing the cooldown lets the next piloting session leap at once.
        localPoundCd = 0;
        // With no local player, the hidden flag and camera aren't restored here.
        if (mc.player != null) {
            MeldHidden.set(mc.player.getId(), false);
            mc.setCameraEntity(mc.player);
        }
    }

    /**
     * One piloting tick: sends the current inputs to the server and predicts the mech's motion locally.
     * Returns whether piloting consumed the input.
     */
    public static boolean handleInput() {
        if (!active) return false;
        Minecraft mc = Minecraft.getInstance();
        // The cooldown counts down on every active call, including while a screen is open.
        if (localPoundCd > 0) localPoundCd--;
        // With a screen open, no input is sent and nothing is predicted, but the input still
        // counts as consumed.
        if (mc.player != null && mc.screen == null) {
            // A fresh sneak press dismounts.
            boolean sneak = mc.options.keyShift.isDown();
            if (sneak && !sneakHeld) {
                // The dismount is sent before stopRiding() and stop(). stop() clears the active
                // state and target.
                send(new StoneMechActionPayload(2));
                mc.player.stopRiding();
                stop();
                return true;
            }
            // Holding sneak doesn't repeat the dismount. Only a release followed by a new press
            // does.
            sneakHeld = sneak;
            float yaw = mc.player.getYRot(), pitch = mc.player.getXRot();
            // Each axis is -1, 0 or 1. Opposite keys held together cancel to 0.
            float forward = sign(mc.options.keyUp.isDown()) - sign(mc.options.keyDown.isDown());
            float strafe = sign(mc.options.keyLeft.isDown()) - sign(mc.options.keyRight.isDown());
            boolean jump = mc.options.keyJump.isDown();
            boolean sprint = mc.options.keySprint.isDown();
            send(new StoneMechInputPayload(yaw, pitch, forward, strafe, jump, sprint));
            // Predict locally, including the leap, gated by a local cooldown.
            if (mc.level != null && mc.level.getEntity(targetId) instanceof StoneMechEntity mech && !mech.isAssembling()) {
                // A leap needs the ground and a finished cooldown, and then blocks the next
                // predicted leap for 50 calls. The server gets the raw jump key, not this flag.
                boolean leap = jump && mech.onGround() && localPoundCd <= 0;
                if (leap) localPoundCd = 50;
                MechMotion.step(mech, yaw, pitch, forward, strafe, jump, sprint, leap);
            }
        }
        return true;
    }

    /** Client-side cooldown gating the locally predicted leap. */
    private static int localPoundCd;

    private static float sign(boolean down) { return down ? 1.0F : 0.0F; }

    private static void send(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }

    /** Called once per client tick: stop piloting if the player or the mech is gone. */
    public static void clientTick() {
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        // Piloting ends when the player dies or is gone, the level unloads, or the mech is missing
        // or dead.
        if (mc.player == null || !mc.player.isAlive() || mc.level == null
                || !(mc.level.getEntity(targetId) instanceof StoneMechEntity m) || !m.isAlive()) {
            stop();
        }
    }

    /** Cancels the piloted mech's interpolation before each client tick, since its motion is predicted locally. */
    private static void onPreClientTick(ClientTickEvent.Pre event) {
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.level.getEntity(targetId) instanceof StoneMechEntity m
                && m.getInterpolation() != null) {
            // Without this, interpolation toward server positions would fight the locally
            // predicted motion.
            m.getInterpolation().cancel();
        }
    }

    /** Hide our own hand while piloting. */
    private static void onRenderHand(RenderHandEvent event) {
        if (active) event.setCanceled(true);
    }

    /** The use key sends the boulder action instead of using an item while piloting. */
    private static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
        if (!active) return;
        if (event.isUseItem()) {
            // Cancelling keeps the held item from being used as well.
            event.setCanceled(true);
            send(new StoneMechActionPayload(1));
        }
    }

    /** The camera on the mech uses the player's own view rotation. */
    private static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!active) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        // The partial tick smooths the view between ticks, even though the camera entity is the
        // mech.
        event.setYaw(player.getViewYRot((float) event.getPartialTick()));
        event.setPitch(player.getViewXRot((float) event.getPartialTick()));
    }

}
