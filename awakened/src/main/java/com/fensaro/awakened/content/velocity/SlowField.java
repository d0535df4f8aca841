package com.fensaro.awakened.content.velocity;

import com.fensaro.awakened.core.TeamTimeLock;
import com.fensaro.awakened.core.TickFreeze;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A per-caster slow field. Every sweep slows catchable entities inside the radius through
 * {@link TickFreeze} and releases those that left the field, changed level or no longer qualify.
 * While {@link TeamTimeLock} reports the caster as engaged, allied bodies inside the field are
 * slowed as well.
 *
 * <p>Entities are slowed at {@code 1/divisor} speed; a change of divisor re-applies every standing
 * hold at the new strength.
 */
final class SlowField {

    /** How far past the radius a held entity may drift before it is released. */
    private static final double HYSTERESIS = 1.0;

    /** Squared-speed floor under which a slowed projectile counts as landed. */
    private static final double LANDED_SPEED_SQR = 1.0e-4;

    /** Caught entities currently slowed, by entity id. */
    private final Map<Integer, Entity> caught = new LinkedHashMap<>();
    /** Allied bodies currently slowed, by entity id — see {@link TeamTimeLock}. */
    private final Map<Integer, Entity> allies = new LinkedHashMap<>();
    /** The strength in force, so a retune can undo exactly what it did. */
    private int divisor;

    /**
     * Slow everything catchable inside the field and release what has drifted past the release
     * ring ({@code radius + HYSTERESIS}), then update the allied holds.
     */
    void sweep(ServerPlayer player, double radius, int divisor) {
        // A retune re-applies every standing hold at the new strength.
        if (divisor != this.divisor) restrength(divisor);

        ServerLevel level = (ServerLevel) player.level();
        Vec3 center = player.position();
        // Entities are caught within radius but released only past radius + 1. With radius 5, an
        // entity is caught inside 5 blocks and kept until it passes 6 (36 squared), so one on the
        // edge is not slowed and thawed every sweep.
        double releaseSq = (radius + HYSTERESIS) * (radius + HYSTERESIS);

        // Removal goes through the iterator; removing from the map directly while looping over its
        // values would fail.
        for (Iterator<Entity> it = caught.values().iterator(); it.hasNext(); ) {
            Entity held = it.next();
            // Release entities that changed level, left the release ring, or stopped qualifying.
            if (held.level() != level
                || held.distanceToSqr(center) > releaseSq
                || !catchable(player, held)) {
                // The stored divisor is used because it is the strength this hold was laid at;
                // restrength has already brought every hold to it.
                TickFreeze.unslow(held, this.divisor);
                it.remove();
            }
        }

        double holdSq = radius * radius;
        // The box is a cube around the caster and the predicate trims it to a sphere. Passing the
        // caster keeps it out of its own field.
        for (Entity entity : level.getEntities(player,
                new AABB(center, center).inflate(radius),
                e -> e.distanceToSqr(center) <= holdSq && catchable(player, e))) {
            // Holds are keyed by entity id, so an entity already held is never slowed twice.
            if (!caught.containsKey(entity.getId())) {
                TickFreeze.slow(entity, this.divisor);
                caught.put(entity.getId(), entity);
            }
        }
        sweepAllies(player, level, center, radius, releaseSq);
    }

    /**
     * Slow allied bodies inside the field while the caster is engaged, and release them once it is
     * not, or once they leave the release ring or stop qualifying. Runs after the caught set has
     * been updated, since {@link TeamTimeLock#engaged} reads it.
     */
    private void sweepAllies(ServerPlayer player, ServerLevel level, Vec3 center, double radius, double holdSq) {
        // engaged is read from the caught set as just updated. When it is false, every ally hold
        // is lifted in the loop below.
        boolean engaged = TeamTimeLock.engaged(player, caught.values());
        for (Iterator<Entity> it = allies.values().iterator(); it.hasNext(); ) {
            Entity ally = it.next();
            // holdSq receives sweep's release-ring square, so allies are also kept until they pass
            // radius + HYSTERESIS.
            if (!engaged
                || ally.level() != level
                || ally.distanceToSqr(center) > holdSq
                || !lockable(player, ally)) {
                TickFreeze.unslow(ally, this.divisor);
                it.remove();
            }
        }
        if (!engaged) return;

        double any = radius * radius;
        for (Entity ally : level.getEntities(player, new AABB(center, center).inflate(radius),
                e -> e.distanceToSqr(center) <= any && lockable(player, e))) {
            // Announced once, when the ally first enters the set.
            if (allies.putIfAbsent(ally.getId(), ally) == null) {
                TickFreeze.slow(ally, this.divisor);
                TeamTimeLock.tellHeld(player, ally, "awakened.team.time_held_slow");
            }
        }
    }

    /** An allied body, or a slowable vehicle carrying one that the caster is not riding. */
    private static boolean lockable(ServerPlayer caster, Entity entity) {
        if (allyBody(caster, entity)) return true;
        // A mount carrying an ally is held along with its riders.
        if (entity.isAlive() && entity.isVehicle() && slowable(entity) && !entity.hasIndirectPassenger(caster)) {
            // Indirect passengers include riders of riders, so an ally anywhere in a stack
            // qualifies the mount.
            for (Entity rider : entity.getIndirectPassengers()) {
                if (allyBody(caster, rider)) return true;
            }
        }
        return false;
    }

    private static boolean allyBody(ServerPlayer caster, Entity entity) {
        if (!TeamTimeLock.allied(caster, entity)) return false;
        // Players running their own field are left alone.
        return !runsOwnField(entity);
    }

    /** Entity kinds the field can slow. */
    private static boolean slowable(Entity entity) {
        return entity instanceof LivingEntity
            || entity instanceof Projectile
            || entity instanceof FallingBlockEntity
            || entity instanceof PrimedTnt
            || entity instanceof ItemEntity
            || entity instanceof ExperienceOrb
            || entity instanceof VehicleEntity;
    }

    /** A player whose own time field is currently active. */
    private static boolean runsOwnField(Entity entity) {
        return entity instanceof Player other
            && VelocityVisualState.of(other).timeless();
    }

    /**
     * A live, slowable entity that is not a landed projectile, is not spared, and is not carrying a
     * spared rider.
     */
    private static boolean catchable(ServerPlayer caster, Entity entity) {
        if (!entity.isAlive() || !slowable(entity)) return false;
        // Projectiles that have come to rest are not held.
        if (landed(entity)) return false;
        if (spared(caster, entity)) return false;
        // A vehicle carrying a spared rider is spared with it.
        if (entity.isVehicle()) {
            for (Entity rider : entity.getIndirectPassengers()) {
                if (spared(caster, rider)) return false;
            }
        }
        return true;
    }

    /**
     * Projectiles are never spared; spectators, creative players and players running their own
     * field always are; anything else is spared when it is on the caster's side.
     */
    private static boolean spared(ServerPlayer caster, Entity entity) {
        // This check comes first, so a projectile fired from the caster's side is still caught.
        if (entity instanceof Projectile) return false;
        if (entity instanceof Player target
            && (target.isSpectator() || target.isCreative() || runsOwnField(target))) return true;
        return TeamTimeLock.sameSide(caster, entity);
    }

    private static boolean landed(Entity entity) {
        return entity instanceof Projectile projectile
            && projectile.getDeltaMovement().lengthSqr() <= LANDED_SPEED_SQR;
    }

    /** Thaw everything held. */
    void releaseAll() {
        // Unslowed with the current divisor, the one every standing hold was laid at.
        for (Entity entity : everyHold()) TickFreeze.unslow(entity, divisor);
        caught.clear();
        allies.clear();
    }

    /** Both maps, as one view. */
    private Iterable<Entity> everyHold() {
        // This is a live view over both maps; an entity present in both would be visited twice.
        return Iterables.concat(caught.values(), allies.values());
    }

    /** Strength was retuned: lift every standing hold and re-lay it at the new rate. */
    private void restrength(int next) {
        // A divisor of 1 or less lays no slow, so there is nothing to lift, and nothing is re-laid
        // when the new value is 1 or less. The field starts at 0, so the first sweep always passes
        // through here.
        if (this.divisor > 1) {
            for (Entity entity : everyHold()) TickFreeze.unslow(entity, this.divisor);
        }
        this.divisor = next;
        if (next > 1) {
            for (Entity entity : everyHold()) TickFreeze.slow(entity, next);
        }
    }

    /** Currently caught entities. */
    Collection<Entity> caught() {
        // This is the map's live values view, so it reflects later sweeps and releases.
        return caught.values();
    }
}
