package com.fensaro.awakened.content.block;

import com.fensaro.awakened.content.vfx.Vfx;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The build guide of a summoning frame: every missing piece shows as a translucent ghost of the
 * block that belongs there, and a wrong block gets a red shell. A pedestal shows one guide at a
 * time; asking again while it is up does nothing.
 */
final class FrameHolograms {

    /** How long one guide stays up (10 s). */
    private static final int LIFETIME = 200;
    private static final float GHOST_ALPHA = 0.45F;

    /** The frame each pedestal block needs. */
    private static final Map<Block, SummonFrame.Spec> SPECS = new HashMap<>();
    /** Per level: pedestal position to the game time its guide fades. */
    private static final Map<ServerLevel, Map<BlockPos, Long>> SHOWN = new WeakHashMap<>();

    private FrameHolograms() {}

    /** Binds a pedestal block type to its frame; called once per pedestal block instance. */
    static void trackPedestalType(Block pedestal, SummonFrame.Spec spec) {
        SPECS.put(pedestal, spec);
    }

    /** Shows the guide around the pedestal at {@code pos}, unless one is still up. */
    static void activate(ServerLevel level, BlockPos pos) {
        SummonFrame.Spec spec = SPECS.get(level.getBlockState(pos).getBlock());
        if (spec == null) return;
        long now = level.getGameTime();
        Map<BlockPos, Long> shown = SHOWN.computeIfAbsent(level, l -> new HashMap<>());
        shown.values().removeIf(until -> until <= now);
        if (shown.containsKey(pos)) return;
        shown.put(pos.immutable(), now + LIFETIME);
        for (SummonFrame.Slot slot : SummonFrame.missing(level, pos, spec)) {
            Vec3 centre = Vec3.atCenterOf(slot.pos());
            BlockState there = level.getBlockState(slot.pos());
            if (!there.isAir()) Vfx.wrongBlockShell(level, centre, there.getBlock(), LIFETIME);
            Vfx.ghostBlock(level, centre, slot.required(), GHOST_ALPHA, LIFETIME);
        }
    }
}
