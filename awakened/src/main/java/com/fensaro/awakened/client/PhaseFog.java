package com.fensaro.awakened.client;

import com.fensaro.awakened.core.PhaseState;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** While the local player is phasing AND their eyes are inside an occluding block, pulls
 *  the fog in to a short distance and tints it with the phase source's colour (via
 *  {@link PhaseState.ClientSource#fogColor}), or {@link #DEFAULT_FOG} without a source. */
public final class PhaseFog {
    private PhaseFog() {}

    /** Fog far-plane distance while buried. */
    private static final float VIEW_DISTANCE = 16.0f;

    /** Fallback fog colour when no phase source supplies one. */
    public static final int DEFAULT_FOG = 0x05000A;

    public static void register(IEventBus gameBus) {
        gameBus.addListener(PhaseFog::onFog);
        gameBus.addListener(PhaseFog::onFogColor);
    }

    /** The one predicate both handlers key on: phasing, with the eyes inside an
     *  occluding block. */
    private static boolean buriedPhasing() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return false;
        if (!PhaseState.clientPhasing(mc.player.getId())) return false;
        // BlockPos.containing floors the eye position to the block it sits in.
        BlockPos eye = BlockPos.containing(mc.player.getEyePosition());
        BlockState state = mc.level.getBlockState(eye);
        // The block must be non-air and occlude, so a non-occluding block at the eyes leaves the
        // fog unchanged.
        return !state.isAir() && state.canOcclude();
    }

    /** The fog colour for the local player's phase source, or {@link #DEFAULT_FOG}. */
    private static int fogColor() {
        Minecraft mc = Minecraft.getInstance();
        PhaseState.ClientSource source = mc.player == null
                ? null
                : PhaseState.clientSource(mc.player);
        return source == null ? DEFAULT_FOG : source.fogColor(mc.player);
    }

    private static void onFog(ViewportEvent.RenderFog event) {
        if (buriedPhasing()) {
            event.setFarPlaneDistance(VIEW_DISTANCE);
            // The near plane sits at 40% of the far plane, which is 6.4 blocks.
            event.setNearPlaneDistance(VIEW_DISTANCE * 0.4f);
        }
    }

    private static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (!buriedPhasing()) return;
        int color = fogColor();
        // Unpacks 0xRRGGBB into 0..1 channels. For example, 0xFF8000 gives 1.0, about 0.5 and 0.
        event.setRed(((color >> 16) & 0xFF) / 255f);
        event.setGreen(((color >> 8) & 0xFF) / 255f);
        event.setBlue((color & 0xFF) / 255f);
    }
}
