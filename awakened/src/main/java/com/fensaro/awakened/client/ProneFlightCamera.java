package com.fensaro.awakened.client;

import com.fensaro.awakened.core.ProneFlight;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Camera lift for the local player during prone flight. A progress value eases
 * in while {@link ProneFlight#holds} is true and out when it ends, so the
 * camera does not snap; {@link #lift} reports the lift for a render frame.
 */
public final class ProneFlightCamera {

    /** Camera lift at full progress, in blocks at scale 1. */
    private static final double LIFT = 0.85D;
    /**
     * The step in onClientTick is written as 0.25 rather than derived from this, so both must
     * change together.
     */
    private static final int EASE_TICKS = 4;

    private static float progress;
    private static float progressOld;

    private ProneFlightCamera() {
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(ProneFlightCamera::onClientTick);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // A missing or removed player counts as not prone, so the lift eases out.
        boolean prone = player != null && !player.isRemoved() && ProneFlight.holds(player);
        // The previous value is kept so render frames can interpolate between ticks.
        progressOld = progress;
        final float step = 0.25F; // 1 / EASE_TICKS — same cadence down as up
        progress = prone ? Math.min(1.0F, progress + step) : Math.max(0.0F, progress - step);
    }

    /**
     * The camera lift for this render frame, in blocks — zero for every entity
     * but the local player, and for the player whenever the hold and its
     * ease-out are not active. Scaled by the player's scale.
     */
    public static double lift(Entity cameraEntity, float partialTick) {
        // Fast path once fully eased out on both ticks.
        if (progress <= 0.0F && progressOld <= 0.0F) return 0.0D;
        Minecraft mc = Minecraft.getInstance();
        // Only the local player as camera entity gets lift; a possessed mob as camera gets 0.
        if (mc.player == null || cameraEntity != mc.player) return 0.0D;
        float t = Mth.lerp(Mth.clamp(partialTick, 0.0F, 1.0F), progressOld, progress);
        // smoothstep — zero slope at both ends
        float eased = t * t * (3.0F - 2.0F * t);
        // At full progress, scale 1 gives 0.85 blocks and scale 2 gives 1.7.
        return LIFT * eased * mc.player.getScale();
    }
}
