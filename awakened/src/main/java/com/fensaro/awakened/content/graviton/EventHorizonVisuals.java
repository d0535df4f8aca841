package com.fensaro.awakened.content.graviton;

import com.fensaro.awakened.content.AwakenedEntities;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Lab;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Spawning and phase math for the event horizon, plus the disk tilt and roll knobs used at summon
 * time.
 */
public final class EventHorizonVisuals {

    /**
     * Fixed phase lengths in ticks. The whine ramps over the 30 ticks that end at collapse start.
     */
    public static final int OPEN_TICKS = 20;
    public static final int COLLAPSE_TICKS = 16;
    public static final int FLASH_TICKS = 18;
    public static final int WHINE_TICKS = 30;

    /** Default pull radius of a spawned event horizon. */
    public static final float DEFAULT_PULL_RADIUS = 16f;
    /** Fallback drop when no ground is found within {@link #GROUND_SCAN} below the centre. */
    public static final double DEFAULT_GROUND_DROP = 4.0;
    /** Largest measured drop from the centre to the ground that is accepted. */
    private static final double GROUND_SCAN = 12.0;

    /** Disk tilt and roll in degrees, shared Lab knobs forwarded to the entity. */
    public static final Lab.Value DISK_TILT = Lab.SERVER.def("graviton.hole.disk.tilt", 20.0, 0.0, 60.0, 0.5);
    public static final Lab.Value DISK_ROLL = Lab.SERVER.def("graviton.hole.disk.roll", 7.0, -45.0, 45.0, 0.5);

    private EventHorizonVisuals() {
    }

    /**
     * Spawn an event horizon at {@code center}, oriented by {@code yawDeg}, and measure the drop to
     * the ground below. A negative or too large measurement, or none at all, becomes
     * {@link #DEFAULT_GROUND_DROP}.
     */
    public static EventHorizonEntity spawn(ServerLevel level, Vec3 center, int sustainTicks, float yawDeg) {
        EventHorizonEntity hole = new EventHorizonEntity(AwakenedEntities.EVENT_HORIZON.get(), level);
        hole.setPos(center.x, center.y, center.z);
        // The drop is positive when the ground lies below. Only 0 to 12 blocks is accepted;
        // anything else falls back to 4.
        double drop = AimUtil.groundedPositionIfFound(level, center)
                .map(g -> center.y - g.y)
                .filter(d -> d >= 0.0 && d <= GROUND_SCAN)
                .orElse(DEFAULT_GROUND_DROP);
        // A negative sustain is treated as zero. The spawn time is the game time cast to int.
        hole.configure((int) level.getGameTime(), Math.max(0, sustainTicks), DEFAULT_PULL_RADIUS,
                (float) drop, yawDeg, DISK_TILT.getF(), DISK_ROLL.getF());
        level.addFreshEntity(hole);
        return hole;
    }

    /** Spawn with a yaw of zero. */
    public static EventHorizonEntity spawn(ServerLevel level, Vec3 center, int sustainTicks) {
        return spawn(level, center, sustainTicks, 0f);
    }

    /**
     * The disk basis for a yaw and the two lab angles: {@code { u, v, n }}, two in-plane axes and the
     * plane normal. Tilt leans the plane back along the view; roll turns it about that view.
     */
    public static Vec3[] diskFrame(float yawDeg, float tiltDeg, float rollDeg) {
        double yaw = Math.toRadians(yawDeg);
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        Vec3 right = forward.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
        double tilt = Math.toRadians(tiltDeg);
        // Tilt 0 gives a straight-up normal, a flat disk. Tilt leans the normal away from forward,
        // e.g. 20° gives (0, 0.94, 0) - 0.34 * forward.
        Vec3 n = new Vec3(0.0, Math.cos(tilt), 0.0).subtract(forward.scale(Math.sin(tilt)));
        // Roll the tilted plane about the view axis.
        double roll = Math.toRadians(rollDeg);
        n = rotate(n, forward, roll).normalize();
        Vec3 u = rotate(right, forward, roll).normalize();
        // u and n are perpendicular, so v = n × u gives a right-handed frame with u × v = n.
        return new Vec3[] { u, n.cross(u).normalize(), n };
    }

    /** Rodrigues rotation of {@code v} about a unit {@code axis}. */
    private static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        // Assumes the axis is unit length; forward always is.
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1.0 - c)));
    }

    /** Total lifetime of a hole sustained for {@code sustainTicks}. */
    public static int totalTicks(int sustainTicks) {
        // A sustain of 100 gives 20 + 100 + 16 + 18 = 154 ticks.
        return OPEN_TICKS + sustainTicks + COLLAPSE_TICKS + FLASH_TICKS;
    }

    /** Phase sample at {@code age}; sustain length is the instance's, the other timings are fixed. */
    public static Phase phase(float age, int sustainTicks, int collapseAt) {
        int scheduled = OPEN_TICKS + sustainTicks;
        // A negative collapseAt means the hole was not cut short. A collapseAt later than the
        // schedule is ignored.
        int collapseStart = collapseAt >= 0 ? Math.min(collapseAt, scheduled) : scheduled;
        float open = Mth.clamp(age / (float) OPEN_TICKS, 0f, 1f);
        // Guards the division when there is no held phase. Sustain then reads 1.
        float sustain = collapseStart > OPEN_TICKS
                ? Mth.clamp((age - OPEN_TICKS) / (float) (collapseStart - OPEN_TICKS), 0f, 1f)
                : 1f;
        float collapse = Mth.clamp((age - collapseStart) / (float) COLLAPSE_TICKS, 0f, 1f);
        float flash = Mth.clamp((age - collapseStart - COLLAPSE_TICKS) / (float) FLASH_TICKS, 0f, 1f);
        // If collapse starts within 30 ticks of spawn, the whine is already partly raised at age
        // 0.
        float whine = Mth.clamp((age - (collapseStart - WHINE_TICKS)) / (float) WHINE_TICKS, 0f, 1f);
        boolean done = age >= collapseStart + COLLAPSE_TICKS + FLASH_TICKS;
        return new Phase(age, open, sustain, collapse, flash, whine, collapseStart, done);
    }

    /**
     * @param open      0->1 through the opening ramp
     * @param sustain   0->1 across the held phase (holds until collapse)
     * @param collapse  0->1 on the closing phase (always complete when it reports done)
     * @param collapseStart the tick the closing phase begins -- scheduled, or earlier when cut short
     */
    public record Phase(float age, float open, float sustain, float collapse, float flash, float whine,
                        int collapseStart, boolean done) {

        /** True for the opened hold before the collapse phase begins. */
        public boolean holding() {
            // Also true during the opening, since collapse stays 0 until collapseStart.
            return collapse <= 0f;
        }

        /** True once the collapse ramp has completed. */
        public boolean flashing() {
            // Becomes true at collapseStart + 16 and stays true through the flash.
            return collapse >= 1f;
        }

        /** Effect presence over the hole's lifetime. */
        public float presence() {
            // Rises with the opening and falls to 0 as the collapse completes.
            return open * (1f - collapse);
        }
    }
}
