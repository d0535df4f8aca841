package com.fensaro.awakened.content.limitless;

import net.minecraft.world.phys.Vec3;

/** Flight timings shared by the server entities and the client effects, so both place things alike. */
public final class LimitlessTimings {
    private LimitlessTimings() {}

    /**
     * Hollow Purple's flight. Ages count from the charge start with release pinned at {@link #RELEASE_AGE}; the
     * sphere then flies straight along its heading for {@link #RANGE} blocks at a constant speed.
     */
    public static final class Purple {
        /** Cast age at release. */
        private static final int RELEASE_AGE = 50;
        /** Blocks flown before the sphere is gone. */
        private static final double RANGE = 64.0;
        /** Ticks the shell takes to swell from its launch radius to full size. */
        private static final double SWELL_TICKS = 12.0;

        private Purple() {}

        /** Age at which the flight ends: speed 0.9 flies ceil(64 / 0.9) = 72 ticks, so gone is 122. */
        public static int gone(double speed) {
            return RELEASE_AGE + (int) Math.ceil(RANGE / speed);
        }

        /** Sphere centre at {@code age}: held at {@code merge} until release, then along {@code fwd} until gone. */
        public static Vec3 centre(Vec3 merge, Vec3 fwd, double age, int gone, double speed) {
            double flown = Math.max(0.0, Math.min(age, gone) - RELEASE_AGE);
            return merge.add(fwd.scale(flown * speed));
        }

        /** Shell radius at {@code age}: eases out from {@code start} at release to {@code full}. */
        public static double radius(double age, double start, double full) {
            double f = Math.max(0.0, Math.min(1.0, (age - RELEASE_AGE) / SWELL_TICKS));
            double eased = 1.0 - (1.0 - f) * (1.0 - f);
            return start + (full - start) * eased;
        }
    }
}
