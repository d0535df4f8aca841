package com.fensaro.awakened.content.teleporter;

import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Teleporter's {@code vanishing_drop} ability (unlocks at level 6).
 *
 * <p>Aim at an enemy (or fall back to the nearest one close by) and it <em>vanishes
 * upward</em>: the target is teleported straight up to the highest clear spot overhead
 * (capped at {@link #MAX_HEIGHT}) and drops from there. Needs a target that may be
 * harmed and an overhead gap of at least {@link #MIN_HEIGHT}, otherwise it fizzles.
 */
public final class VanishingDropAbility extends Ability {

    private static final float COST = 20f;
    private static final int UNLOCK = 6;
    private static final double AIM_RANGE = 16.0;
    private static final double FALLBACK_RANGE = 6.0;
    private static final double MAX_HEIGHT = 14.0;
    private static final double MIN_HEIGHT = 4.0;

    public VanishingDropAbility() {
        super("vanishing_drop", COST, UNLOCK);
    }

    @Override
    public boolean activate(ServerPlayer player) {
        ServerLevel level = player.level();

        LivingEntity target = TeleportSupport.aimedEnemy(player, AIM_RANGE);
        // An aimed target that may not be harmed is dropped here too, so the ability falls back to
        // the nearest enemy rather than failing.
        if (target == null || !Harm.allowed(player, target)) {
            target = nearest(player, level);
        }
        if (target == null) return fail(player, "awakened.teleporter.no_enemy_near");

        // How far up has room? Measure from the target's feet.
        double height = clearHeightAbove(level, target);
        // clearHeightAbove returns 0 when no height from 14 down to 4 is clear, so this one check
        // covers both a low ceiling and a boxed-in target.
        if (height < MIN_HEIGHT) return fail(player, "awakened.teleporter.no_headroom");

        PowerService.playAnimation(player, "vanishing_drop");
        // The departure puff is placed at the target's mid-height before the move.
        TeleportSupport.puff(level, target.position().add(0, target.getBbHeight() * 0.5, 0));

        // Lift, then free-fall. Force the move to clients and reset fall distance so the
        // fall is measured from the new height.
        Vec3 lifted = target.position().add(0, height, 0);
        // Lifts by the height that was found. For example, 14 if that box is clear, otherwise 13,
        // 12 and so on down to 4.
        target.teleportTo(lifted.x, lifted.y, lifted.z);
        // Starts the fall from rest, so any upward motion the target had cannot carry it past the
        // chosen height.
        target.setDeltaMovement(0, 0, 0);
        target.resetFallDistance();
        target.hurtMarked = true;

        TeleportSupport.puff(level, lifted.add(0, target.getBbHeight() * 0.5, 0));
        MasterySystem.award(player, MasteryReason.HIT, target);
        return true;
    }

    private static LivingEntity nearest(ServerPlayer player, ServerLevel level) {
        LivingEntity best = null;
        // This starts at 36, so only entities closer than 6 blocks win. This also rejects the
        // corners of the cubic search box.
        double bestSqr = FALLBACK_RANGE * FALLBACK_RANGE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(FALLBACK_RANGE),
                x -> x != player && x.isAlive() && Harm.allowed(player, x))) {
            double d = e.distanceToSqr(player);
            if (d < bestSqr) {
                bestSqr = d;
                best = e;
            }
        }
        return best;
    }

    /**
     * Greatest height (multiple of 1) the target's box can be lifted above its feet
     * with no collision, or 0 if even {@link #MIN_HEIGHT} is boxed in. Does *not*
     * require air at the target's feet — that's fine; we only need the column above
     * it clear.
     */
    private static double clearHeightAbove(ServerLevel level, LivingEntity target) {
        // The scan runs from the top down, so the first clear box is the highest. Only the box at
        // each height is tested, not the path to it, so the target can land above a ceiling.
        for (double h = MAX_HEIGHT; h >= MIN_HEIGHT; h -= 1.0) {
            AABB box = target.getBoundingBox().move(0, h, 0);
            if (level.noCollision(target, box)) {
                return h;
            }
        }
        return 0.0;
    }
}
