package com.fensaro.awakened.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

/**
 * FOV widening while the web-swing or zip carries real speed.
 *
 * <p>Keyed on the client swing/zip state ({@code SpiderClientState}). Scales with the current
 * speed from {@link #START} (no widening) to {@link #FULL} (full widening).
 */
public final class SpiderFov {

    private static final double START = 0.35;   // speed where the widening begins
    private static final double FULL = 1.7;     // speed of maximum widening
    private static final float MAX_WIDEN = 0.20F;

    private SpiderFov() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(SpiderFov::onComputeFov);
    }

    private static void onComputeFov(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Only the local player's own FOV is widened.
        if (mc.player == null || event.getPlayer() != mc.player) return;
        // A hanging player doesn't count as swinging here.
        boolean swinging = SpiderClientState.swinging() && !SpiderClientState.hanging();
        boolean zipping = SpiderClientState.zipping();
        if (!"spider".equals(ClientPowerState.get().powerId()) || !(swinging || zipping)) return;

        var v = mc.player.getDeltaMovement();
        // Uses full 3D speed, so vertical speed during a fall or zip also widens the view.
        double speed = Math.sqrt(v.x * v.x + v.z * v.z + v.y * v.y);
        // Speed 1.025 gives t = 0.675 / 1.35 = 0.5, a ×1.10 modifier. Speeds of 1.7 or more give
        // ×1.20.
        float t = (float) Mth.clamp((speed - START) / (FULL - START), 0.0, 1.0);
        if (t <= 0.0F) return;
        // Multiply onto the existing modifier rather than replacing it.
        event.setNewFovModifier(event.getNewFovModifier() * (1.0F + MAX_WIDEN * t));
    }
}
