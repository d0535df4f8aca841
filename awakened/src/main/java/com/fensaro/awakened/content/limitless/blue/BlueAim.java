/*
 * Computes the two aim points a press needs from block and body ray casts. tap returns a Tap
 * record holding an optional body and a fallback point, which is resolved when the tap fires; hold
 * returns a plain pull target. over and lift adjust tap points so an orb floats above a body or a
 * floor without entering a ceiling.
 */
package com.fensaro.awakened.content.limitless.blue;

import com.fensaro.awakened.core.AimUtil;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Press aim: where a tap places its orb and where a hold pulls to.
 *
 *  <ul>
 *    <li><b>Body under the crosshair</b> → over its head.</li>
 *    <li><b>Block face under the crosshair</b> → the hit point, 0.8 out
 *        from the face, lifted off any floor below.</li>
 *    <li><b>Miss</b> → 8 blocks ahead, lifted off any floor below.</li>
 *  </ul>
 */
final class BlueAim {

    /** {@code body} non-null = place the orb over that body. */
    record Tap(@Nullable LivingEntity body, Vec3 point) {
        /** Over the body if it is still alive, in this level and within 22
         *  blocks; otherwise the captured point. */
        Vec3 resolve(ServerPlayer player) {
            // The body is rechecked because resolve runs on release, up to eight ticks after tap
            // captured it; over is then recomputed from the body's current position.
            if (body != null && body.isAlive() && !body.isRemoved()
                    && body.level() == player.level()
                    && body.distanceTo(player) <= 22.0) {
                return over(player.level(), body);
            }
            return point;
        }
    }

    private BlueAim() {}

    static Tap tap(ServerPlayer player) {
        ServerLevel level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Blocks are cast first, out to 20 blocks; the hit distance then caps the body search, so
        // a body behind a wall can't be chosen.
        BlockHitResult hit = AimUtil.clipBlocks(level, player, eye, eye.add(look.scale(20.0)));
        boolean block = hit.getType() != HitResult.Type.MISS;
        double reach = block ? hit.getLocation().distanceTo(eye) : 20.0;
        LivingEntity body = AimUtil.aimedLivingSoft(player, reach, 4.0,
                e -> BlueField.catches(player, e));
        if (body != null) {
            return new Tap(body, over(level, body));
        }
        if (!block) {
            // A miss places the point 8 blocks ahead, nearer than the 20-block ray.
            return new Tap(null, lift(level, eye.add(look.scale(8.0))));
        }
        Direction face = hit.getDirection();
        // Example: a hit on a block's top face at y=64 gives y=64.8; lift finds that floor at 64,
        // wants 67 and, with no ceiling up to 67.6, returns 67.
        Vec3 stood = hit.getLocation().add(face.getStepX() * 0.8,
                face.getStepY() * 0.8, face.getStepZ() * 0.8);
        return new Tap(null, lift(level, stood));
    }

    /** Above the body's feet by its height plus 0.9, but at least 3; a
     *  ceiling in the way keeps the point 0.6 below it, never lower than
     *  the body's middle. */
    static Vec3 over(ServerLevel level, LivingEntity body) {
        Vec3 feet = body.position();
        // Example: a body 1.8 tall gets max(3, 2.7) = 3 above its feet; one 2.9 tall gets 3.8.
        double up = Math.max(3.0, body.getBbHeight() + 0.5
                + 0.4);
        Vec3 want = feet.add(0, up, 0);
        Vec3 mid = feet.add(0, body.getBbHeight() * 0.5, 0);
        BlockHitResult ceiling =
                AimUtil.clipBlocks(level, null, mid, want.add(0, 0.6, 0));
        if (ceiling.getType() == HitResult.Type.MISS) {
            return want;
        }
        // Example: feet at 64, height 1.8 and a ceiling hit at 66 give want 67 and mid 64.9, so
        // the result y is 65.4.
        return new Vec3(want.x, Math.max(mid.y, ceiling.getLocation().y - 0.6),
                want.z);
    }

    /** With a floor within 3 blocks below, 3 above that floor; a ceiling in
     *  the way keeps the point 0.6 below it. Without a floor the point stays. */
    private static Vec3 lift(ServerLevel level, Vec3 p) {
        BlockHitResult floor =
                AimUtil.clipBlocks(level, null, p, p.subtract(0, 3, 0));
        if (floor.getType() == HitResult.Type.MISS) {
            return p;
        }
        Vec3 want = new Vec3(p.x, floor.getLocation().y + 3.0, p.z);
        BlockHitResult ceiling =
                AimUtil.clipBlocks(level, null, p, want.add(0, 0.6, 0));
        if (ceiling.getType() == HitResult.Type.MISS) {
            return want;
        }
        // The ceiling cast starts at p itself, and the result never drops below p.
        return new Vec3(p.x, Math.max(p.y, ceiling.getLocation().y - 0.6), p.z);
    }

    /** Hold aim: the block hit within 20 blocks, half a block out from its
     *  face, or the end of the reach on a miss. */
    static Vec3 hold(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(20.0));
        BlockHitResult solid =
                AimUtil.clipBlocks(player.level(), player, eye, end);
        if (solid.getType() == HitResult.Type.MISS) {
            return end;
        }
        Direction face = solid.getDirection();
        // Holds step only 0.5 off the face rather than the tap's 0.8, and never look for bodies.
        return solid.getLocation().add(face.getStepX() * 0.5, face.getStepY() * 0.5,
                face.getStepZ() * 0.5);
    }
}
