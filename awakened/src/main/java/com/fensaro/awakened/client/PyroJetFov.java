package com.fensaro.awakened.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

/// Widens the local player's field of view while jetting: an eased widen
/// scaled by horizontal speed, plus a short punch on ignition that decays
/// away. The event's modifier is multiplied, so it stacks with other FOV
/// changes.
public final class PyroJetFov {

     private static final float WIDEN_SPEED = 0.09F;
     private static final float SPEED_EASE = 0.15F;
     private static final float IGNITE_PUNCH = 0.06F;
     private static final float IGNITE_DECAY = 0.85F;

    /**
     * Static state, kept across events, and only ever updated for the local player.
     */
    private static float easedSpeed;
    private static float ignite;
    private static boolean lastLit;

    private PyroJetFov() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(PyroJetFov::onComputeFov);
    }

    private static void onComputeFov(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || event.getPlayer() != mc.player) return;

        // Ignition punch: a quick FOV snap on the off->on edge that jumps
        // immediately, then decays back
        boolean lit = PyroJetClock.lit(mc.player);
        // The punch is set only on the off-to-on edge. Staying lit does not re-arm it.
        if (lit && !lastLit) ignite = IGNITE_PUNCH;
        lastLit = lit;
        // Decay runs on every event, including the ignition one. The first applied punch is
        // therefore 0.06 * 0.85 = 0.051.
        ignite *= IGNITE_DECAY;

        Vec3 motion = mc.player.getDeltaMovement();
        double horizontal = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
        // A horizontal speed of 1.3 or more gives the full widen. For example, 0.65 gives 0.5 *
        // 0.09 = 0.045.
        float target = lit ? (float) Mth.clamp(horizontal / 1.3, 0.0, 1.0) * WIDEN_SPEED : 0F;
        easedSpeed += (target - easedSpeed) * SPEED_EASE;

        float widen = easedSpeed + ignite;
        // When the effect is negligible, the modifier is left exactly as other handlers set it.
        if (widen <= 0.0001F) return;
        event.setNewFovModifier(event.getNewFovModifier() * (1F + widen));
    }
}
