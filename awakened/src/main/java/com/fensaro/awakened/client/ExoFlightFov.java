package com.fensaro.awakened.client;

import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.ExoVisual;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

/**
 * FOV widening during Exosavant jet flight: a base widening that scales with horizontal speed above
 * cruise, an eased extra widening while the afterburner is on, and a short punch when it ignites.
 * Local player only; the state resets whenever the player is not jet-flying.
 */
public final class ExoFlightFov {
    private static final double CRUISE_FLOOR = 0.9, TOP_SPEED = 2.6;
    private static final float WIDEN_CRUISE = 0.10f, WIDEN_AB = 0.20f, AB_EASE = 0.18f;
    private static final float IGNITE_PUNCH = 0.08f, IGNITE_DECAY = 0.86f;

    private static float easedAb;
    private static float ignite;
    private static boolean lastAb;

    private ExoFlightFov() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(ExoFlightFov::onComputeFov);
    }

    private static void onComputeFov(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || event.getPlayer() != mc.player) {
            return;
        }
        ExoVisual vis = mc.player.getData(AwakenedAttachments.EXO_VISUAL);
        if (!"exosavant".equals(ClientPowerState.get().powerId()) || !vis.flying() || !vis.jet()) {
            // Resetting means a new jet flight starts with no leftover ease or punch, and a fresh
            // ignition edge.
            easedAb = 0f;
            ignite = 0f;
            lastAb = false;
            return;
        }
        Vec3 v = mc.player.getDeltaMovement();
        double horiz = Math.sqrt(v.x * v.x + v.z * v.z);
        // 0 at 0.9 blocks per tick and 1 at 2.6 or more. For example, 1.75 gives 0.5.
        float s = (float) Mth.clamp((horiz - CRUISE_FLOOR) / (TOP_SPEED - CRUISE_FLOOR), 0.0, 1.0);
        boolean ab = vis.afterburner();
        // Only the switch from off to on punches.
        if (ab && !lastAb) {
            ignite = IGNITE_PUNCH; // short punch when the afterburner lights
        }
        lastAb = ab;
        // The punch decays on every event call, including the one that sets it, so 0.08 first
        // applies as 0.069.
        ignite *= IGNITE_DECAY;
        float abTarget = ab ? WIDEN_AB * s : 0f;
        // Each call closes 18% of the gap to the target.
        easedAb += (abTarget - easedAb) * AB_EASE;
        float widen = WIDEN_CRUISE * s + easedAb + ignite;
        if (widen <= 1e-4f) {
            return;
        }
        // At most 0.10 + 0.20 plus the punch, so the modifier grows by at most about 1.37×.
        event.setNewFovModifier(event.getNewFovModifier() * (1f + widen));
    }
}
