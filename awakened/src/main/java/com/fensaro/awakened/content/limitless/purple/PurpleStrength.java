/*
 * Describes the two shot tiers as constant records. of maps a synced tier int back to one of them,
 * treating every value other than 1 as NORMAL. Flight end, centre and shell radius delegate to
 * LimitlessTimings.Purple with this tier's speed and radius, while launchRadius and afterLife are
 * computed here.
 */
package com.fensaro.awakened.content.limitless.purple;

import com.fensaro.awakened.content.limitless.LimitlessTimings;

import net.minecraft.world.phys.Vec3;

/**
 * The two things a Purple cast can fire, as one value: tier, final shell radius, flight speed,
 * damage and ball scale. Flight and shell formulas live in {@link LimitlessTimings.Purple}.
 */
public record PurpleStrength(int tier, double radius, double speed, float damage, double ballScale) {
    public static final PurpleStrength NORMAL = new PurpleStrength(0, 3.0, 0.9, 30.0F, 1.0);

    /** The overcharged shot: larger, slower, twice the damage. */
    public static final PurpleStrength OVERCHARGED = new PurpleStrength(1, 5.0, 0.6, 60.0F, 2.0);

    public static PurpleStrength of(int tier) {
        return tier == OVERCHARGED.tier ? OVERCHARGED : NORMAL;
    }

    public boolean overcharged() {
        // An identity check that holds only for the OVERCHARGED constant itself; of always returns
        // one of the two constants.
        return this == OVERCHARGED;
    }

    /** Age at which the flight ends (see {@link LimitlessTimings.Purple#gone}). */
    public int gone() {
        return LimitlessTimings.Purple.gone(speed);
    }

    /** Shell radius at launch, from the ball's 0.42 base radius. */
    public double launchRadius() {
        // Example: NORMAL gives 0.42 · 1 · 0.6 = 0.252, and OVERCHARGED gives 0.504.
        return 0.42 * ballScale * 0.6;
    }

    /** Ticks of aftermath once the flight ends. */
    public int afterLife() {
        // Example: NORMAL gives 10 + ceil(3 / 0.9) = 4, plus 72, for 86 ticks; OVERCHARGED gives
        // 10 + ceil(5 / 0.6) = 9, plus 72, for 91 ticks.
        return 10 + (int) Math.ceil(radius / speed) + 72;
    }

    /** Sphere centre at [age] (see {@link LimitlessTimings.Purple#centre}). */
    public Vec3 centre(Vec3 merge, Vec3 fwd, double age, int gone) {
        return LimitlessTimings.Purple.centre(merge, fwd, age, gone, speed);
    }

    /** Shell radius at [age], starting from {@link #launchRadius()}. */
    public double radius(double age) {
        return radius(age, launchRadius());
    }

    /** Shell radius at [age], starting from [startRadius]. */
    public double radius(double age, double startRadius) {
        return LimitlessTimings.Purple.radius(age, startRadius, radius);
    }
}
