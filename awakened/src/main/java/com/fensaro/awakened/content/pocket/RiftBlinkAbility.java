package com.fensaro.awakened.content.pocket;

import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.TeleportGuard;
import com.fensaro.awakened.core.TeleportUtil;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasteryScaling;
import com.fensaro.awakened.core.progression.MasterySystem;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A short phase-step along the gaze: a Rift Maw opens at the origin and at the
 * arrival point, with a brief i-frame window after the jump.
 */
public final class RiftBlinkAbility extends Ability {

    private static final float COST = 11f;
    private static final int UNLOCK = 3;
    private static final double MAX_RANGE = 14.0;
    private static final double STEP = 0.5;
    private static final double MIN_DISTANCE = 0.5;
    /** Distance pulled back from the aimed hit point before searching for a free spot. */
    private static final double SURFACE_GAP = 0.55;

    /** I-frames after the blink (0.5s). */
    private static final int IFRAME_TICKS = 10;
    /** At or below this much health, the escape counts as survival for Mastery. */
    private static final float LOW_HEALTH = 6f;

    public RiftBlinkAbility() {
        super("pocket_blink", COST, UNLOCK);
    }

    @Override
    public AbilityScaling scalingInfo() {
        return AbilityScaling.of().range(MAX_RANGE).build();
    }

    @Override
    public boolean activate(ServerPlayer player) {
        ServerLevel level = player.level();
        // The mastery-scaled range drives the search, while scalingInfo reports only the unscaled
        // MAX_RANGE.
        double range = MasteryScaling.scaled(MAX_RANGE, player);
        Vec3 feet = player.position();
        Vec3 look = player.getLookAngle();

        // First choice: stand on the face of the block the gaze rests on.
        Vec3 destination = null;
        var hit = player.pick(range, 1f, false);
        if (hit instanceof BlockHitResult block
                && hit.getType() == HitResult.Type.BLOCK) {
            // Lands on the cell next to the struck face: aiming at a floor top stands you on it,
            // aiming at a wall side puts you beside it.
            Vec3 cand = Vec3.atBottomCenterOf(block.getBlockPos().relative(block.getDirection()));
            if (TeleportUtil.fits(player, cand) && !TeleportGuard.crosses(player, feet, cand)) {
                destination = cand;
            }
        }

        if (destination == null) {
            // Fallback: walk back along the look direction from the aimed
            // distance until a spot fits and no guard blocks the crossing.
            double aimDist = hit.getType() == HitResult.Type.MISS
                    ? range
                    : Math.max(0, player.getEyePosition().distanceTo(hit.getLocation()) - SURFACE_GAP);
            // Steps back in 0.5 increments. With aimDist 14 it tries 14, 13.5, down to 0.5, which
            // is 28 spots. Below MIN_DISTANCE nothing is tried, so a hit within about 1.05 of the
            // eye ends in the blocked failure.
            for (double d = aimDist; d >= MIN_DISTANCE; d -= STEP) {
                // The look vector keeps its vertical part, so looking down places candidates below
                // the feet and looking up places them above.
                Vec3 candidate = feet.add(look.scale(d));
                if (TeleportUtil.fits(player, candidate)
                        && !TeleportGuard.crosses(player, feet, candidate)) {
                    destination = candidate;
                    break;
                }
            }
        }

        if (destination == null) {
            return fail(player, "awakened.pocket.blink_blocked");
        }

        // Departure at the origin, then both maws open and a streak of portal
        // dust scores the line.
        Vec3 originFeet = player.position();
        // Uses the origin as it is now, after the search, and flattens it to the ground plane for
        // the maw's facing.
        Vec3 dir = originToDir(originFeet, destination);
        RiftFx.blinkMaw(level, originFeet, dir);
        Fx.sound(level, originFeet, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.9f, 1.1f);

        player.teleportTo(destination.x, destination.y, destination.z);
        player.setDeltaMovement(Vec3.ZERO); // no carried momentum off a cliff
        player.hurtMarked = true;            // force the velocity out regardless
        // Clears fall distance built up before the blink, so blinking mid-fall doesn't carry that
        // damage to the landing.
        player.resetFallDistance();

        // Takes the max so a longer invulnerability already running is not cut short.
        // Damage cooldown only applies while invulnerableTime is above 10, so the window sits on top of that.
        player.invulnerableTime = Math.max(player.invulnerableTime, 10 + IFRAME_TICKS);
        streak(level, originFeet.add(0, 1, 0), destination.add(0, 1, 0));
        RiftFx.blinkMaw(level, destination, dir);
        Fx.sound(level, destination, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.9f, 1.3f);

        // A low-health escape is life saved — it awards survival Mastery.
        if (player.getHealth() <= LOW_HEALTH) {
            MasterySystem.award(player, MasteryReason.SURVIVAL);
        }
        return true;
    }

    private static Vec3 originToDir(Vec3 from, Vec3 to) {
        Vec3 d = new Vec3(to.x - from.x, 0, to.z - from.z);
        // A straight up or down blink has no horizontal part. Normalizing it would give no usable
        // facing, so it falls back to +Z.
        return d.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : d.normalize();
    }

    /** Portal dust along the blink line — the path, not just the doors. */
    private static void streak(ServerLevel level, Vec3 from, Vec3 to) {
        // Three segments per block, with at least 6. A 10-block blink gives 30 steps and 31
        // bursts, since i runs to steps inclusive.
        int steps = (int) Math.max(6, from.distanceTo(to) * 3);
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.lerp(to, i / (double) steps);
            Fx.burst(level, net.minecraft.core.particles.ParticleTypes.PORTAL, p, 2, 0.05, 0);
        }
    }
}
