package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.content.entity.projectile.KineticProjectile;
import com.fensaro.awakened.core.Fx;
import com.fensaro.awakened.core.PowerService;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryScaling;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Fireball</b>. Hold to charge an orb in front of the player; release to hurl a {@code KineticProjectile} that
 * detonates on impact. <b>Charging builds power</b>: the longer you hold, the harder it hits, the faster it flies
 * and the larger the blast.
 * <ul>
 *   <li><b>Half charge or more</b> — the burst leaves a burning zone where it landed.</li>
 *   <li><b>Full charge</b> — the ball is thrown automatically.</li>
 * </ul>
 */
public final class ChargedFireballAbility extends Ability {
    /**
     * Passed to the base constructor together with 3; the base class defines what these values
     * mean.
     */
    private static final float COST = 18f;
    /**
     * At 20 server ticks per second, a full charge takes 2.5 s.
     */
    public static final int MAX_CHARGE_TICKS = 50;

    /**
     * Each MIN/MAX pair is interpolated by the charge fraction t from 0 to 1. At half charge (25
     * ticks, t = 0.5): impact 11.5, splash 5.5, radius 3.15, knockback 0.5, speed 2.05.
     */
    private static final float MIN_IMPACT = 5f, MAX_IMPACT = 18f;
    private static final float MIN_AOE = 2f, MAX_AOE = 9f;
    private static final double MIN_RADIUS = 1.8, MAX_RADIUS = 4.5;
    private static final double MIN_KNOCKBACK = 0.2, MAX_KNOCKBACK = 0.8;
    private static final double MIN_VELOCITY = 1.5, MAX_VELOCITY = 2.6;
    /** Charge fraction from which the detonation leaves a burning zone. */
    private static final double ZONE_THRESHOLD = 0.5;
    private static final double ORB_FORWARD = 0.5, ORB_DOWN = 0.5;
    /** Orb radius from an empty to a full charge. */
    private static final double ORB_MIN_R = 0.04, ORB_MAX_R = 0.55;

    /**
     * A player is charging only while they have an entry here. The entry is removed before every
     * throw, so each charge fires once.
     */
    private final Map<UUID, Charge> charges = activeState();

    public ChargedFireballAbility() {
        super("fireball", COST, 3);
    }

    @Override public AbilityScaling scalingInfo() {
        return AbilityScaling.of().boostsDamage().build();
    }

    @Override public boolean activate(ServerPlayer player) {
        // A second activation while charging is refused, so a player never holds two orbs.
        if (charges.containsKey(player.getUUID())) return fail(player, "awakened.fail.busy");
        charges.put(player.getUUID(), new Charge());
        var level = player.level();
        Fx.burst(level, ParticleTypes.FLAME, orbCenter(player), 6, 0.12, 0);
        Fx.sound(level, player.position(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.6f, 0.7f);
        return true;
    }

    @Override public void serverTick(ServerPlayer player) {
        Charge charge = charges.get(player.getUUID());
        if (charge == null) return;
        charge.ticks = Math.min(MAX_CHARGE_TICKS, charge.ticks + 1);
        // The first tick after activation already gives t = 0.02. A full hold gives exactly 1.
        float t = charge.ticks / (float) MAX_CHARGE_TICKS;

        var level = player.level();
        Vec3 center = orbCenter(player);
        // The held orb swells with charge.
        double r = lerp(ORB_MIN_R, ORB_MAX_R, t);
        Fx.sphereShell(level, ParticleTypes.FLAME, center, r, 4 + (int) (t * 40));
        Fx.sphereShell(level, ParticleTypes.SMALL_FLAME, center, r * 0.7, 2 + (int) (t * 20));
        // The particle count (int)(t * 3) stays 0 until t reaches 1/3, which is tick 17.
        if (t > 0.15f) Fx.burst(level, ParticleTypes.END_ROD, center, (int) (t * 3), r * 0.25, 0);
        if (t > 0.3f && charge.ticks % 4 == 0) Fx.burst(level, ParticleTypes.LAVA, center, 1, r * 0.5, 0);
        if (charge.ticks % 8 == 0) {
            Fx.sound(level, player.position(), SoundEvents.BLAZE_AMBIENT, SoundSource.PLAYERS, 0.4f, 0.6f + t * 1.2f);
        }
        // Hold limit reached — throw it now.
        if (charge.ticks >= MAX_CHARGE_TICKS) {
            // Remove before firing so that a release arriving after the automatic throw finds
            // nothing and does not throw a second ball.
            charges.remove(player.getUUID());
            fire(player, MAX_CHARGE_TICKS);
        }
    }

    @Override public void onRelease(ServerPlayer player) {
        // Null if the ball was already thrown at full charge, or if no charge was started.
        Charge charge = charges.remove(player.getUUID());
        if (charge != null) fire(player, charge.ticks);
    }

    private void fire(ServerPlayer player, int ticks) {
        var level = player.level();
        // Clamped, because lerp does not clamp and values past 1 would extrapolate beyond every
        // MAX.
        float t = Math.min(1f, ticks / (float) MAX_CHARGE_TICKS);
        Vec3 origin = orbCenter(player);

        KineticProjectile ball = new KineticProjectile(AwakenedEntities.KINETIC_CHARGE.get(),
            player, level, new ItemStack(Items.FIRE_CHARGE));
        ball.setPos(origin.x, origin.y, origin.z);
        double radius = lerp(MIN_RADIUS, MAX_RADIUS, t);
        ball.configure(
            MasteryScaling.scaledDamage(lerp(MIN_IMPACT, MAX_IMPACT, t), player, balanceKey()),
            MasteryScaling.scaledDamage(lerp(MIN_AOE, MAX_AOE, t), player, balanceKey()),
            (float) radius,
            (float) lerp(MIN_KNOCKBACK, MAX_KNOCKBACK, t));
        // Rounded to 2–6, so half charge gives 4.
        ball.setIgnite(Math.round(lerp(2f, 6f, t)));
        // The in-flight orb matches the held one's size, for its look and its contact reach.
        double orbRadius = lerp(ORB_MIN_R, ORB_MAX_R, t);
        ball.setFlameAura(orbRadius);
        ball.setContactRadius(orbRadius);

        ball.setCustomDetonation(true);
        // Capture by value for the impact callback.
        boolean leavesZone = t >= ZONE_THRESHOLD;
        double zoneRadius = lerp(2.0, 3.5, t);
        int zoneTicks = (int) lerp(50, 100, t); // light for ~2.5–5s
        ball.setOnDetonate(pos -> {
            PyroFx.fireBurst(level, pos, radius);
            if (leavesZone) {
                // weaker than the direct strike — it's a lingering patch
                PyroHeat.addZone(player, level, pos, zoneRadius, zoneTicks,
                    MasteryScaling.scaledDamage(2.5f, player, balanceKey()), 1);
            }
        });

        // Aims at whatever the crosshair hits within 64 blocks, or at the end of the ray if
        // nothing is hit. Measuring from the orb rather than the eyes makes the ball converge on
        // that point.
        Vec3 target = player.pick(64, 1f, false).getLocation();
        Vec3 dir = target.subtract(origin);
        ball.shoot(dir.x, dir.y, dir.z, (float) lerp(MIN_VELOCITY, MAX_VELOCITY, t), 1f);
        level.addFreshEntity(ball);

        Fx.burst(level, ParticleTypes.FLAME, origin, 24 + (int) (t * 36), 0.3, 0.14);
        Fx.burst(level, ParticleTypes.LAVA, origin, 4 + (int) (t * 6), 0.25, 0.1);
        Fx.sound(level, player.position(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS,
            1f + t * 0.3f, 1.3f - t * 0.5f);
        player.swing(InteractionHand.MAIN_HAND);
        PowerService.playAnimation(player, "fireball_throw");
        PyroHeat.backfire(player);
    }

    /** Centre of the charge orb — held in front of the eyes, a little low. */
    private static Vec3 orbCenter(ServerPlayer player) {
        // The up vector turns with the player's pitch, so the orb stays 0.5 below the line of
        // sight whether the player looks up or down.
        Vec3 look = player.getViewVector(1f);
        Vec3 up = player.getUpVector(1f);
        return player.getEyePosition().add(look.scale(ORB_FORWARD)).subtract(up.scale(ORB_DOWN));
    }

    /**
     * Unclamped: callers must keep t within 0 to 1.
     */
    private static float lerp(float min, float max, float t) {
        return min + (max - min) * t;
    }

    private static double lerp(double min, double max, float t) {
        return min + (max - min) * t;
    }

    private static final class Charge {
        private int ticks;
    }
}
