package com.fensaro.awakened.content.pyrokinetic;

import com.fensaro.awakened.core.caster.Caster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * Fireball: the wind-up fixes damage, hand and flame style, and the release a few ticks
 * later launches the ball from that hand.
 */
public final class FireballEngine {
    /**
     * The key is the simple name of FireballAbility; renaming that class changes the balance
     * entry.
     */
    public static final String BALANCE_KEY = FireballAbility.class.getSimpleName();

    public static final float COST = 6, DAMAGE = 5;
    private static final int IGNITE_SECONDS = 3;
    /** Burst radius of the ball, and when it hits an entity directly. */
    private static final double BURST_RADIUS = 1.5, BURST_RADIUS_DIRECT = 1.8;

    public static final float VELOCITY = 1.6f;
    public static final double GRAVITY = 0.017;
    private static final int MAX_FLIGHT_TICKS = 200;

    /**
     * This is a shared template; each throw swaps in the damage fixed at its wind-up.
     */
    private static final PyroFireball.Shot SHOT = new PyroFireball.Shot(DAMAGE, IGNITE_SECONDS, BURST_RADIUS,
            BURST_RADIUS_DIRECT, VELOCITY, GRAVITY, 0f, MAX_FLIGHT_TICKS);

    /** Ticks between the wind-up and the release. */
    public static final int RELEASE_DELAY_TICKS = 3;

    /** Range used to find the throw direction. */
    private static final double AIM_RANGE = 64;

    private FireballEngine() {}

    /**
     * Starts a throw: fixes its damage with the current heat bonus and schedules the
     * release.
     */
    public static Throw windUp(Caster caster, boolean offHand) {
        FlameTone style = FlameTone.of(caster);
        // Damage is fixed here. Heat changes during the release delay do not affect this throw.
        float damage = caster.scaledDamage(DAMAGE, BALANCE_KEY, PyroHeatState.heatDamageBonus(caster));
        Throw wound = new Throw(
                caster.level().getGameTime() + RELEASE_DELAY_TICKS,
                offHand, style, damage);
        // Heat is gained after the damage is computed, so this cast's gain does not boost itself.
        PyroHeatState.gainFireball(caster);
        return wound;
    }

    /** Whether the throw has reached its release tick. */
    public static boolean isDue(Caster caster, Throw wound) {
        // The comparison is >=, so a release tick that was skipped still fires on a later tick.
        return caster.level().getGameTime() >= wound.releaseAt();
    }

    /** Launches the ball from the hand chosen at wind-up. */
    public static void release(Caster caster, Throw wound) {
        ServerLevel level = caster.level();
        FlameTone style = wound.style();
        boolean offHand = wound.offHand();
        boolean rightArm = caster.rightArm(offHand);
        // The origin and direction use the pitch at release, not at wind-up.
        Vec3 origin = caster.hand(offHand, caster.pitch(),
                FireballAbility.HAND_WIDTH, FireballAbility.HAND_DROP, FireballAbility.HAND_REACH);
        Vec3 dir = caster.throwDirection(origin, AIM_RANGE);
        PyroFireball.launch(caster, SHOT.withDamage(wound.damage()), origin, dir, rightArm, style);

        PyroFlames.impactFlare(level, origin, style);
        PyroFlames.sound(caster, origin, SoundEvents.FIRECHARGE_USE, 0.9f, 1.1f, style);
    }

    /** A pending throw: when it releases, from which hand, its flame style and damage. */
    public record Throw(long releaseAt, boolean offHand, FlameTone style, float damage) {}
}
