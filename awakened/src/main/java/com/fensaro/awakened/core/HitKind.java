/*
 * Classifies a DamageSource by how the hit was delivered and decides who is to blame for it. shape
 * tests its cases in a fixed order, so a source matching several cases takes the first one.
 * responsible credits the causing entity, or falls back to the direct projectile's shooter through
 * shooterOf, and then filters the result through Harm.allowed.
 */
package com.fensaro.awakened.core;

import javax.annotation.Nullable;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Damage attribution: who is responsible for a hit, and the delivery shape of
 * the hit. Shape is read from the source's entities and tags, not from which
 * weapon produced it.
 */
public final class HitKind {

    /** The hit's delivery shape. */
    public enum Shape {
        /** Any projectile, including {@link OwnedProjectile} shots. */
        PROJECTILE,
        /** Any damage tagged as an explosion. */
        EXPLOSION,
        /** A living attacker hitting with its own body (direct entity is the attacker). */
        BODY,
        /** A player attack with no direct entity from a living attacker. */
        FIST,
        /** Hazard or unclassified source. */
        OTHER
    }

    /**
     * The class is never instantiated; every member is static.
     */
    private HitKind() {}

    /** The shape of a source. {@code direct} is the thrown/fired object when
     *  there is one, so a melee hit (direct == the attacker) classifies as BODY. */
    public static Shape shape(DamageSource source) {
        // direct is the entity that physically delivered the hit; causing is the entity credited
        // with it.
        Entity direct = source.getDirectEntity();
        Entity causing = source.getEntity();
        // Any thrown/fired vessel reads as the shot.
        if (direct instanceof Projectile || direct instanceof OwnedProjectile) {
            // Projectiles are checked first, so an exploding projectile classifies as PROJECTILE,
            // not EXPLOSION.
            return Shape.PROJECTILE;
        }
        // Explosion is checked before BODY, so explosion-tagged damage whose direct and causing
        // entity are the same living body still reads as EXPLOSION.
        if (source.is(DamageTypeTags.IS_EXPLOSION)) return Shape.EXPLOSION;
        // A living body delivered its own mass.
        if (direct != null && direct == causing && causing instanceof LivingEntity) {
            return Shape.BODY;
        }
        // This is reached only when there is no direct entity, the damage type is PLAYER_ATTACK,
        // and the causing entity is living.
        if (direct == null && source.is(DamageTypes.PLAYER_ATTACK)
                && causing instanceof LivingEntity) {
            return Shape.FIST;
        }
        // Covers everything else, such as damage with no entities at all, or a non-living direct
        // entity that is not a projectile.
        return Shape.OTHER;
    }

    /** Who answers for this hurt, if anyone: the causing entity, else the
     *  shooter of the direct projectile. Null for invulnerability-bypassing
     *  or thorns damage, a non-living or missing cause, a self-hit, or an
     *  attacker the victim may not harm. */
    @Nullable
    public static LivingEntity responsible(LivingEntity victim, DamageSource source) {
        // Unblockable and thorns damage have no one to answer for them.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || source.is(DamageTypes.THORNS)) return null;
        Entity causing = source.getEntity();
        // Falls back to the shooter when the source names a direct shot but no causing entity.
        if (causing == null) causing = shooterOf(source.getDirectEntity());
        // Self-hits are excluded. The check runs Harm.allowed with the victim as the source, so
        // the attacker counts only if the victim may harm them back.
        if (causing instanceof LivingEntity attacker && attacker != victim
                && Harm.allowed(victim, attacker)) {
            return attacker;
        }
        return null;
    }

    /** Whoever fired this shot: a projectile's owner, or an
     *  {@link OwnedProjectile}'s shooter; null otherwise. */
    @Nullable
    public static Entity shooterOf(@Nullable Entity shot) {
        // getOwner can itself return null, so a projectile without an owner gives null here too.
        if (shot instanceof Projectile projectile) return projectile.getOwner();
        return shot instanceof OwnedProjectile owned ? owned.shooter() : null;
    }

    /** Is the attacker within {@code reach} of the victim? */
    public static boolean inReach(Entity victim, Entity attacker, double reach) {
        // Compares squared distances, so a reach of exactly the distance counts as in reach.
        return victim.distanceToSqr(attacker) <= reach * reach;
    }
}
