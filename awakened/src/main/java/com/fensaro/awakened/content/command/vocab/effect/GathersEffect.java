package com.fensaro.awakened.content.command.vocab.effect;

import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.TargetKind;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <b>gathers</b> (unlock 2): loose items and experience orbs within the level's
 * radius (in blocks) drift toward the target.
 */
public final class GathersEffect implements Effect {
    /** Blocks moved per tick toward the body, at most. */
    private static final double DRIFT_SPEED = 0.35;

    /** Anything closer than this to the centre has arrived and is left alone. */
    private static final double ARRIVED = 0.6;


    @Override
    public String id() {
        return "gathers";
    }

    @Override
    public int unlockLevel() {
        return 2;
    }

    @Override
    public double defaultWeight() {
        return 5;
    }

    @Override
    public boolean hasLevel() {
        return true;
    }

    @Override
    public String numberUnit() {
        return "awakened.command.unit.blocks"; // gathers[6] = 6 blocks of pull
    }

    @Override
    public boolean supports(final TargetKind kind) {
        // Allowed on every target kind except NEAR, the caster included.
        return kind != TargetKind.NEAR;
    }

    @Override
    public boolean apply(final ServerPlayer caster, final LivingEntity target, final int level, final int age) {
        // The level is the radius in blocks, at least 1.
        final double radius = Math.max(1, level);
        final Vec3 centre = target.position().add(0, target.getBbHeight() * 0.5, 0);
        // A cube for the query; the squared-distance check below keeps a sphere.
        final AABB box = new AABB(centre, centre).inflate(radius);
        final double radiusSq = radius * radius;
        boolean moved = false;
        for (final Entity loose : target.level().getEntities(target, box, GathersEffect::gatherable)) {
            final Vec3 toBody = centre.subtract(loose.position());
            // Measured from each item's position to the target's mid-height centre.
            final double distSq = toBody.lengthSqr();
            // Only things within the radius that have not yet arrived are moved.
            if (distSq > radiusSq || distSq < ARRIVED * ARRIVED) {
                continue;
            }
            final double dist = Math.sqrt(distSq);
            // Slows on arrival: 0.35 at 2 blocks, 0.3 at 0.6. It is never more than half the
            // remaining distance per tick, so it does not overshoot.
            final double speed = Math.min(DRIFT_SPEED, dist * 0.5);
            // Replaces the item's motion outright with the unit direction times speed.
            loose.setDeltaMovement(toBody.scale(speed / dist));
            // Make the tracker sync the new motion to clients.
            loose.hurtMarked = true;
            moved = true;
        }
        return moved; // alive only while something still moves
    }

    private static boolean gatherable(final Entity entity) {
        // Only items and experience orbs that are still alive.
        return entity.isAlive() && (entity instanceof ItemEntity || entity instanceof ExperienceOrb);
    }
}
