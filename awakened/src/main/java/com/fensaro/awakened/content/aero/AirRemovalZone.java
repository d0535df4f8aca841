package com.fensaro.awakened.content.aero;

import com.fensaro.awakened.core.Dmg;
import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;
import com.fensaro.awakened.core.quest.QuestSystem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * One server-side suffocation dome. Once a second, every allowed living non-caster inside it:
 * <ol>
 *   <li>takes drown damage credited to the caster ({@link #tickDamagePerSecond}),</li>
 *   <li>is extinguished,</li>
 *   <li>loses air,</li>
 *   <li>counts once toward the {@code aero_suppress} feat if it is a foe.</li>
 * </ol>
 * On the other ticks the dome extinguishes anything inside and keeps draining air from allowed
 * targets. Targets in the shell around the dome's edge are slowed and dragged every tick.
 */
final class AirRemovalZone implements AeroAmbience.TickFx, AirRules.Zone {

    private static final double HORIZ_RADIUS = 9.0;
    private static final double HEIGHT_BELOW = 3.0;
    private static final double HEIGHT_ABOVE = 5.0;
    /** Air points drained from each target per tick while inside the dome. */
    private static final int AIR_DRAIN_PER_TICK = 9;
    /** Slowness and drag applied to targets in the boundary shell. */
    private static final int BOUNDARY_SLOW_AMPLIFIER = 6;
    private static final int BOUNDARY_SLOW_TICKS = 8;
    /**
     * Motion is multiplied by 0.45 every tick in the shell, so after 3 ticks about 9% is left.
     */
    private static final double BOUNDARY_DRAG = 0.45;

    private final float tickDamagePerSecond;
    private final ServerLevel level;
    private final Vec3 center;
    private final ServerPlayer caster;
    private final Runnable onEnd;
    /**
     * UUIDs already credited to aero_suppress. Each foe counts once per dome.
     */
    private final Set<UUID> suppressed = new HashSet<>();
    private boolean ended;
    private int age;

    AirRemovalZone(ServerLevel level, Vec3 center, ServerPlayer caster, float tickDamagePerSecond, Runnable onEnd) {
        this.level = level;
        this.center = center;
        this.caster = caster;
        this.tickDamagePerSecond = tickDamagePerSecond;
        this.onEnd = onEnd;
        AirRules.register(this);
    }

    /** {@link AirRules.Zone} containment: inside this dome's cylinder. */
    @Override
    public boolean containsEntity(Entity entity) {
        // Exact test: 9 blocks out, 3 below the centre, and up to 5.5 above it.
        return AirRules.withinCylinder(entity, level, center, HORIZ_RADIUS, HEIGHT_ABOVE, HEIGHT_BELOW);
    }

    /** {@link AirRules.Zone} authority: the caster credited for the dome's effects. */
    @Override
    public ServerPlayer responsible() {
        return caster;
    }

    /** Hard lifetime cap: 240 ticks (12 s). */
    private static final int DOME_TIME_CAP_TICKS = 240;

    /** Idempotent teardown: unregister the zone and free the caster's slot. */
    void end() {
        if (ended) {
            return;
        }
        ended = true;
        AirRules.unregister(this);
        onEnd.run();
    }

    /**
     * Server-tick loop: boundary pass every tick, then the damage pass every 20th tick and the
     * hold pass on all other ticks. Ends once the lifetime cap is passed.
     */
    @Override
    public boolean tick() {
        if (ended) {
            return false;
        }
        age++;
        // age runs 1 to 240 and the dome ends on age 241. That gives 240 active ticks and 12
        // damage passes, at ages 20, 40 and so on up to 240.
        if (age > DOME_TIME_CAP_TICKS) {
            end();
            return false;
        }
        // The boundary pass runs on every tick, including damage ticks.
        boundaryTick();
        if (age % 20 == 0) {
            damageTick();
        } else {
            holdTick();
        }
        return true;
    }

    /** Query box for the dome volume. */
    private AABB bounds() {
        // A broad-phase box matching withinCylinder, with its +0.5 on top. containsEntity does the
        // exact check.
        double r = HORIZ_RADIUS;
        return new AABB(center.x - r, center.y - HEIGHT_BELOW, center.z - r,
                center.x + r, center.y + HEIGHT_ABOVE + 0.5, center.z + r);
    }

    private AABB shellBounds() {
        // The box extends 1.5 past the dome on every side so it covers the shell outside the wall
        // and caps.
        double r = HORIZ_RADIUS + 1.5; // outer bound of the boundary shell for the AABB query
        return new AABB(center.x - r, center.y - HEIGHT_BELOW - 1.5, center.z - r,
                center.x + r, center.y + HEIGHT_ABOVE + 1.5, center.z + r);
    }

    /** True iff {@code entity} is within 1.5 blocks of the dome's side wall or of its top/bottom cap. */
    private boolean inBoundaryShell(Entity entity) {
        if (entity.level() != level) {
            return false;
        }
        Vec3 pos = entity.position();
        double dx = pos.x - center.x;
        double dz = pos.z - center.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);
        double dy = pos.y - center.y;
        double shell = 1.5;
        // The shell straddles the wall. A horizontal distance from 7.5 to 10.5 qualifies, so
        // targets just inside the edge are slowed too.
        boolean nearWall = Math.abs(horiz - HORIZ_RADIUS) <= shell
                && dy >= -HEIGHT_BELOW - shell && dy <= HEIGHT_ABOVE + shell;
        boolean nearCap = horiz <= HORIZ_RADIUS + shell
                && (Math.abs(dy - HEIGHT_ABOVE) <= shell || Math.abs(dy + HEIGHT_BELOW) <= shell);
        return nearWall || nearCap;
    }

    /** Slows and drags every allowed non-caster target in the boundary shell. */
    private void boundaryTick() {
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, shellBounds(),
                e -> e.isAlive() && e != caster && inBoundaryShell(e)
                        && Harm.allowed(caster, e))) {
            Harm.effect(caster, e, new MobEffectInstance(MobEffects.SLOWNESS,
                    BOUNDARY_SLOW_TICKS, BOUNDARY_SLOW_AMPLIFIER, false, false));
            // Cut current motion and push the change to the client.
            e.setDeltaMovement(e.getDeltaMovement().scale(BOUNDARY_DRAG));
            e.hurtMarked = true;
            AeroVfx.boundaryBuffet(level, e);
        }
    }

    /** Once a second: damage, extinguish and drain everyone allowed inside the dome. */
    private void damageTick() {
        List<LivingEntity> inside = level.getEntitiesOfClass(LivingEntity.class, bounds(),
                e -> e.isAlive() && e != caster && containsEntity(e)
                        && Harm.allowed(caster, e));
        for (LivingEntity e : inside) {
            // The result of the hit is not checked. Extinguishing, draining and the feat happen
            // even when no damage lands.
            Dmg.hurt(e, level, Dmg.by(caster, DamageTypes.DROWN), tickDamagePerSecond);
            e.clearFire();
            drainAir(e);
            AeroVfx.suffocationGasp(level, e);
            if (Foes.counts(caster, e) && suppressed.add(e.getUUID())) {
                QuestSystem.feat(caster, "aero_suppress");
            }
        }
        // Awarded once per damage pass with the whole list, called even when nobody is inside.
        MasterySystem.award(caster, MasteryReason.HIT, inside);
    }

    /** Between damage ticks: extinguish anything inside and keep draining air from allowed targets. */
    private void holdTick() {
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, bounds(),
                e -> e.isAlive() && containsEntity(e))) {
            if (e.isOnFire()) {
                e.clearFire();
            }
            if (e != caster && Harm.allowed(caster, e)) {
                drainAir(e);
                AeroVfx.suffocationWisp(level, e);
            }
        }
    }

    /** Remove a slice of the target's air, never going below zero. */
    private static void drainAir(LivingEntity e) {
        // Clamped so air never goes below zero.
        e.setAirSupply(Math.max(0, e.getAirSupply() - AIR_DRAIN_PER_TICK));
    }
}
