/*
 * Rewrites the crosshair target after vanilla picking, when the Void hides the world and the pick
 * landed on a block. A player camera gets a fresh entity ray along its look, limited by its entity
 * interaction range. Any other camera entity, or a ray that meets no entity, gets a miss result
 * instead.
 */
package com.fensaro.awakened.mixin;

import com.fensaro.awakened.client.voidview.VoidView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Picking while the Void hides the world: a block hit is discarded. For a player
 * viewer, entities along the look within interaction range win the crosshair;
 * otherwise the pick becomes a miss.
 */
@Mixin(GameRenderer.class)
public abstract class VoidPickMixin {

    @Inject(method = "pick(F)V", at = @At("TAIL"), require = 0)
    private void awakened$voidPick(float partialTick, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        // Only a real block hit while the world is hidden is rewritten; entity hits and misses
        // pass through.
        if (!(minecraft.hitResult instanceof BlockHitResult block)
                || block.getType() != HitResult.Type.BLOCK
                || !VoidView.hidesWorld()) {
            return;
        }
        Entity viewer = minecraft.getCameraEntity();
        if (!(viewer instanceof Player body)) {
            // Keeps the block's location, face and position but marks the result a miss.
            minecraft.hitResult = BlockHitResult.miss(block.getLocation(), block.getDirection(), block.getBlockPos());
            return;
        }
        double reach = body.entityInteractionRange();
        Vec3 eye = viewer.getEyePosition(partialTick);
        Vec3 look = viewer.getViewVector(partialTick);
        Vec3 end = eye.add(look.scale(reach));
        // Box covering the whole ray, grown one block each way so entities near the line become
        // candidates.
        AABB sweep = viewer.getBoundingBox().expandTowards(look.scale(reach)).inflate(1.0);
        // The block is ignored here, so an entity behind it can still be picked. The limit is a
        // squared distance: a reach of 3 gives 9.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(viewer, eye, end, sweep,
                e -> !e.isSpectator() && e.isPickable(), reach * reach);
        if (hit != null) {
            minecraft.hitResult = hit;
            minecraft.crosshairPickEntity = hit.getEntity();
        } else {
            // The miss point is the far end of the ray, reach blocks from the eye.
            minecraft.hitResult = BlockHitResult.miss(end, block.getDirection(), BlockPos.containing(end));
        }
    }
}
