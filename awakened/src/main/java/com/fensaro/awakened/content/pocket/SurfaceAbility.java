/*
 * Lifts the player within the same level to the highest safe standing spot in their own block
 * column. `activate` picks a ceiling (a fixed height in the Nether, the motion-blocking heightmap
 * elsewhere), then `highestSafeSpot` scans down from it toward the player's feet. Only a spot that
 * passes the `TeleportGuard` check is used; the player is then moved, gets a small upward push,
 * has fall distance cleared and earns survival mastery. Each failure sends a translated message
 * through `fail`.
 */
package com.fensaro.awakened.content.pocket;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.TeleportUtil;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Pocket · Surface. Lifts the player straight up their column to the highest safe spot below the
 * surface (or below the Nether roof).
 */
public final class SurfaceAbility extends Ability {
    private static final float COST = 18f;
    private static final int UNLOCK = 8;

    // In the Nether the heightmap would find the bedrock roof; search from below it instead.
    private static final int NETHER_CEILING = 120;

    public SurfaceAbility() {
        super("surface", COST, UNLOCK);
    }

    @Override
    public float staminaCost(ServerPlayer player) {
        // Costs the full base stamina pool.
        return com.fensaro.awakened.core.stamina.StaminaSystem.baseMax();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        ServerLevel level = player.level();
        int x = player.getBlockX(), z = player.getBlockZ(), y = player.getBlockY();
        // The heightmap gives the first free y above the highest motion-blocking block, so with
        // ground at 70 the scan starts at 71.
        int top = level.dimension() == Level.NETHER
                ? NETHER_CEILING
                : level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        // A player already at or above that height, such as at y 130 in the Nether, has nowhere
        // higher to go.
        if (top <= y) {
            return fail(player, "awakened.pocket.surface_top");
        }
        Vec3 dest = highestSafeSpot(level, player, x, z, y, top);
        if (dest == null || dest.y <= y + 0.5) {
            return fail(player, "awakened.pocket.surface_blocked");
        }
        // Refuse if the path up crosses a sealed boundary.
        if (com.fensaro.awakened.core.TeleportGuard.crosses(player, player.position(), dest))
            return fail(player, "awakened.pocket.surface_sealed");
        // Departure flash just above the head.
        com.fensaro.awakened.content.pocket.RiftFx.flatMawFlash(level, player.position()
                .add(0, player.getBbHeight() + 0.4, 0), 1.1, 18);
        Fx.burst(level, ParticleTypes.PORTAL, player.getEyePosition(), 40, 0.5, 0.4);
        // The destination is in the same level, so a plain teleportTo is used rather than a
        // dimension transition.
        player.teleportTo(dest.x, dest.y, dest.z);
        // Arrival flash at the destination.
        com.fensaro.awakened.content.pocket.RiftFx.flatMawFlash(level, dest.add(0, 0.1, 0), 1.1, 24);
        player.setDeltaMovement(0.0D, 0.25D, 0.0D); // a short ledge boost
        // Marking the player lets the new upward velocity reach the client.
        player.hurtMarked = true;
        // Clears fall distance built up before the lift, so the small drop after the boost starts
        // from zero.
        player.resetFallDistance();
        RiftSpace.arrivalFx(level, dest);
        player.swing(InteractionHand.MAIN_HAND);
        player.displayClientMessage(Component.translatable("awakened.pocket.surface"), true);
        MasterySystem.award(player, MasteryReason.SURVIVAL);
        return true;
    }

    /** Scans down from {@code top}: the first dry safe spot wins, else the first submerged one. */
    private static Vec3 highestSafeSpot(ServerLevel level, ServerPlayer player, int x, int z, int y, int top) {
        // Holds the highest spot standing in water, used only if no dry spot turns up.
        Vec3 submergedBackup = null;
        // Runs from top down to y + 1, so the first match is the highest one and the player's own
        // block is never chosen.
        for (int fy = top; fy > y; fy--) {
            Vec3 feet = new Vec3(x + 0.5, fy, z + 0.5);
            // Skips heights where `TeleportUtil.fits` rejects the player's body at these feet
            // coordinates.
            if (!TeleportUtil.fits(player, feet)) continue;
            BlockPos feetPos = new BlockPos(x, fy, z), headPos = feetPos.above(), floorPos = feetPos.below();
            BlockState floor = level.getBlockState(floorPos);
            boolean solidFloor = !floor.getCollisionShape(level, floorPos).isEmpty();
            boolean floorHazard = floor.getFluidState().is(net.minecraft.tags.FluidTags.LAVA)
                    || floor.is(net.minecraft.tags.BlockTags.FIRE)
                    || floor.is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK);
            if (!solidFloor || floorHazard || isHazardSpace(level, feetPos) || isHazardSpace(level, headPos)) continue;
            // Lava was rejected above, so any fluid left here makes the spot only a submerged
            // fallback.
            boolean dry = level.getFluidState(feetPos).isEmpty() && level.getFluidState(headPos).isEmpty();
            if (dry) return feet;
            if (submergedBackup == null) submergedBackup = feet;
        }
        return submergedBackup;
    }

    /**
     * True when the block holds lava or any block tagged as fire.
     */
    private static boolean isHazardSpace(ServerLevel level, BlockPos pos) {
        return level.getFluidState(pos).is(net.minecraft.tags.FluidTags.LAVA)
                || level.getBlockState(pos).is(net.minecraft.tags.BlockTags.FIRE);
    }
}
