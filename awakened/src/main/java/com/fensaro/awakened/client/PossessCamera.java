package com.fensaro.awakened.client;

import com.fensaro.awakened.content.summoning.PossessMotion;
import com.fensaro.awakened.core.BodyPinState;
import com.fensaro.awakened.core.net.PossessActionPayload;
import com.fensaro.awakened.core.net.PossessInputPayload;
import com.fensaro.awakened.core.net.PossessTeleportPayload;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Summoning possess: third-person camera on the piloted mob, with the player's
 * movement, jump, sprint and look sent to the server as input packets. Shift is
 * a rising-edge action that ends possession; a screen closing resets the edge.
 */
public final class PossessCamera {

    /**
     * True from the first successful start until stop; every event handler returns early while it
     * is false.
     */
    private static boolean active;
    /**
     * -1 means no target; stop resets it, and start only clears a previous target's motion when
     * this is 0 or above.
     */
    private static int targetId = -1;
    /**
     * Saved on first entry and restored by stop; null only if start has never run.
     */
    private static CameraType prevType;
    /**
     * Last seen shift state for rising-edge detection; seeded on entry so a shift already held
     * does not end possession at once.
     */
    private static boolean sneakHeld;
    private static boolean screenWasOpen;

    // ticks to wait between attack requests while the key is held
    private static int attackRepeat;
    /**
     * Also set on entry, so the first attack request comes two ticks after starting. While a key
     * is held, one request goes out every 2 ticks.
     */
    private static final int ATTACK_REPEAT_TICKS = 2;

    /** Look angles accumulated from relative mouse deltas. */
    private static float aimYaw;
    private static float aimPitch;

    private PossessCamera() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(PossessCamera::onComputeCameraAngles);
        // Attack clicks are claimed only while possessing and go to requestAttack.
        ClickClaims.add(() -> active, PossessCamera::requestAttack);
        gameBus.addListener(PossessCamera::onInteract);
        gameBus.addListener(PossessCamera::onPreClientTick);
        gameBus.addListener(PossessCamera::onRenderHand);
        gameBus.addListener(PossessCamera::onLoggingOut);
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        stop();
    }

    public static boolean isActive() {
        return active;
    }

    /** The summon currently piloted, or null. */
    public static Mob piloted() {
        Minecraft mc = Minecraft.getInstance();
        // Null when inactive, when there is no level, or when the id no longer resolves to a Mob.
        return active && mc.level != null && mc.level.getEntity(targetId) instanceof Mob m ? m : null;
    }

    public static void start(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        // A negative id is the signal to end possession.
        if (entityId < 0) {
            stop();
            return;
        }
        // A missing level or player, or an id that is not a Mob, leaves all state unchanged.
        if (mc.level == null || mc.player == null) return;
        Entity e = mc.level.getEntity(entityId);
        if (!(e instanceof Mob m)) return;
        // Start is called again while active to switch target. Only the first call saves camera
        // type and input.
        if (!active) {
            // first entry only
            prevType = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            // possess input is sent as packets; an empty input keeps the player from walking locally
            mc.player.input = new ClientInput();
            sneakHeld = mc.options.keyShift.isDown();
            attackRepeat = ATTACK_REPEAT_TICKS;
            screenWasOpen = false;
            // a block break in progress must not outlive control
            if (mc.gameMode != null && mc.gameMode.isDestroying()) mc.gameMode.stopDestroyBlock();
            // Aim starts from the player's own look so the view does not jump on entry.
            aimYaw = mc.player.getYRot();
            aimPitch = mc.player.getXRot();
            mc.player.setDeltaMovement(Vec3.ZERO);
            active = true;
            BodyPinState.setClient(mc.player.getId(), true);
            mc.player.displayClientMessage(Component.translatable("awakened.possess.controls"), true);
        }
        // On first entry targetId is -1, so nothing is cleared.
        if (targetId != entityId && targetId >= 0) {
            // cycled: clear the outgoing summon's vertical motion state
            PossessMotion.clearVerticalClient(targetId);
        }
        targetId = entityId;
        mc.setCameraEntity(m);
    }

    /** Relative look straight off the mouse handler, 0.15 degrees per delta unit. */
    public static void applyLook(double dyaw, double dpitch) {
        // Example: a delta of 10 turns the view 1.5 degrees. Yaw is left unbounded; pitch is
        // clamped to ±90.
        final float k = 0.15F;
        aimYaw += (float) dyaw * k;
        aimPitch = Mth.clamp(aimPitch + (float) dpitch * k, -90F, 90F);
    }

    public static void stop() {
        // A second call does nothing, so the camera type is restored only once.
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        active = false;
        attackRepeat = 0;
        screenWasOpen = false;
        // This must run before targetId is reset, because it needs the outgoing id.
        PossessMotion.clearVerticalClient(targetId);
        targetId = -1;
        BodyPinState.clearClient();
        if (mc.player != null) {
            mc.setCameraEntity(mc.player);
            // restore real key input
            mc.player.input = new KeyboardInput(mc.options);
        }
        if (prevType != null) {
            mc.options.setCameraType(prevType);
        }
    }

    /** Called each client tick; true = swallowed. */
    public static boolean handleInput() {
        // False lets the caller process input as usual.
        if (!active) return false;
        Minecraft mc = Minecraft.getInstance();
        // Still swallowed without a player, so no input leaks through while possessing.
        if (mc.player == null) return true;

        if (mc.screen != null) {
            // a screen owns the controls: the summon stands still
            send(new PossessInputPayload(aimYaw, aimPitch, 0f, 0f, false, false));
            screenWasOpen = true;
            return true;
        }

        boolean shift = mc.options.keyShift.isDown();
        if (screenWasOpen) {
            // a shift state change while a screen was open is not an edge
            screenWasOpen = false;
            sneakHeld = shift;
        }
        // Only a press, not a hold, ends possession.
        if (shift && !sneakHeld) {
            // stop
            send(new PossessActionPayload(1));
            stop();
            return true;
        }
        sneakHeld = shift;

        pollAttack(mc);

        boolean teleport = false;
        while (AwakenedKeybinds.ACTIVATE.consumeClick()) teleport = true;
        boolean cycle = false;
        while (AwakenedKeybinds.CYCLE.consumeClick()) cycle = true;
        while (AwakenedKeybinds.CYCLE_BACK.consumeClick()) cycle = true;
        if (teleport) {
            send(new PossessTeleportPayload(targetId));
        } else if (cycle) {
            // cycle
            send(new PossessActionPayload(2));
        }

        float y = aimYaw;
        float p = aimPitch;
        // Each axis is -1, 0 or 1; opposite keys held together cancel to 0.
        float fwd = sign(mc.options.keyUp.isDown()) - sign(mc.options.keyDown.isDown());
        float str = sign(mc.options.keyLeft.isDown()) - sign(mc.options.keyRight.isDown());
        boolean jump = mc.options.keyJump.isDown();
        // key state, not isSprinting()
        boolean sprint = mc.options.keySprint.isDown();
        send(new PossessInputPayload(y, p, fwd, str, jump, sprint));
        // mirror the movement locally so the piloted mob moves without waiting for sync
        if (mc.level.getEntity(targetId) instanceof Mob m) {
            PossessMotion.step(m, y, p, fwd, str, jump, sprint);
        }
        return true;
    }

    private static float sign(boolean down) {
        return down ? 1f : 0f;
    }

    private static void send(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }

    /** Ends possession when the player or the piloted summon is gone or dead. */
    public static void clientTick() {
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        // Any missing or dead party ends possession.
        if (mc.player == null || !mc.player.isAlive() || mc.level == null
                || !(mc.level.getEntity(targetId) instanceof Mob m) || !m.isAlive()) {
            // only notify the server while a player and level are still present
            if (mc.player != null && mc.level != null) {
                send(new PossessActionPayload(1));
            }
            stop();
        }
    }

    /** Cancels the piloted mob's position interpolation before each tick. */
    private static void onPreClientTick(ClientTickEvent.Pre event) {
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        // Runs before the tick, so pending interpolation does not move the mob against the local
        // PossessMotion.step.
        if (mc.level != null && mc.level.getEntity(targetId) instanceof Mob m && m.getInterpolation() != null) {
            m.getInterpolation().cancel();
        }
    }

    // hide the player's hand while possessing
    private static void onRenderHand(RenderHandEvent event) {
        if (active) event.setCanceled(true);
    }

    // pick-block is swallowed; use-item becomes an attack request
    private static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        if (!active) return;
        if (event.isPickBlock()) {
            event.setCanceled(true);
            return;
        }
        // Only use-item is converted here; attack clicks reach requestAttack through ClickClaims.
        if (!event.isUseItem()) return;
        event.setCanceled(true);
        event.setSwingHand(false);
        requestAttack();
    }

    @SuppressWarnings("resource")
    private static void pollAttack(Minecraft mc) {
        // holding attack or use repeats the attack request
        if (attackRepeat > 0) attackRepeat--;
        if (mc.options.keyAttack.isDown() || mc.options.keyUse.isDown()) requestAttack();
    }

    private static void requestAttack() {
        // Shared gate for held keys and claimed clicks, so both together still send at most one
        // request per 2 ticks.
        if (attackRepeat > 0) return;
        // attack
        send(new PossessActionPayload(0));
        attackRepeat = ATTACK_REPEAT_TICKS;
    }

    // camera lock: the view uses the accumulated aim angles each render frame
    private static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (!active) return;
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return;
        event.setYaw(aimYaw);
        event.setPitch(aimPitch);
    }
}
