/*
 * Builds the surf stance as per-bone rotation adjustments. Angles.of gathers every stance angle
 * from Lab values plus the carve-driven additions, and leg, arm and head compose these into a
 * rotation matrix and read Euler angles back from it. bone computes the angles for the live values
 * and for the defaults with no carve, and returns the live angles minus the default angles. At
 * default settings and zero carve, every bone except the head therefore gets a zero offset, and
 * the animation's own pose shows unchanged.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.core.Lab;
import com.zigythebird.playeranimcore.animation.layered.modifier.AdjustmentModifier;
import com.zigythebird.playeranimcore.math.Vec3f;

import java.util.Optional;

import net.minecraft.util.Mth;

import org.joml.Matrix3f;

/**
 * The surf stance: per-bone adjustments built from live {@link Lab} values, applied as offsets from the stance at
 * the default values.
 */
final class HydroSurfStance {
    private HydroSurfStance() {}

    /**
     * Every stance value shares this key prefix and a step of 1.
     */
    private static Lab.Value def(String key, double fallback, double min, double max) {
        return Lab.CLIENT.def("hydro.surf.pose_" + key, fallback, min, max, 1.0);
    }

    /** Yaw of the whole stance in degrees; its sign picks the leading side. */
    static final Lab.Value TURN = def("stance_turn", 80, -100, 100);

    /** Leg spread in degrees. */
    static final Lab.Value WIDTH = def("stance_width", 24, 0, 60);

    /** Knee bend in degrees. */
    static final Lab.Value CROUCH = def("crouch", 12, 0, 60);

    /** Hip pitch in degrees. */
    static final Lab.Value HIP_PITCH = def("hip_pitch", 8, -20, 70);

    /** Torso twist against the stance yaw, in degrees. */
    static final Lab.Value TORSO_TWIST = def("torso_twist", 15, -45, 45);

    /** How far the head turns against the leading side, in degrees. */
    static final Lab.Value HEAD_LOOK = def("head_look", 70, 0, 110);

    /** Extra head pitch in degrees. */
    static final Lab.Value HEAD_PITCH = def("head_pitch", 0, -40, 40);

    /** Lead arm pitch and yaw in degrees. */
    static final Lab.Value LEAD_ARM_PITCH = def("lead_arm_pitch", 78, 0, 180);

    static final Lab.Value LEAD_ARM_YAW = def("lead_arm_yaw", 38, -90, 90);

    /** Trail arm pitch and yaw in degrees. */
    static final Lab.Value TRAIL_ARM_PITCH = def("trail_arm_pitch", 62, 0, 180);

    static final Lab.Value TRAIL_ARM_YAW = def("trail_arm_yaw", 18, -90, 90);

    //  Carve-driven additions to the stance, per unit of carve.

    /** Extra hip pitch; halved when the carve is toward the toes. */
    static final Lab.Value CARVE_HINGE = def("carve_hinge", 20, 0, 70);

    /** Extra knee bend. */
    static final Lab.Value CARVE_CROUCH = def("carve_crouch", 6, 0, 40);

    /** Arm yaw counter, and half as much arm lift. */
    static final Lab.Value CARVE_ARMS = def("carve_arms", 25, 0, 60);

    /**
     * Leg length in model pixels, used by drop.
     */
    private static final float LEG = 12f;

    /** All stance angles for one frame, in degrees. */
    private record Angles(float side, float turn, float width, float crouch, float hip,
                          float twist, float look, float headPitch,
                          float leadPitch, float leadYaw, float trailPitch, float trailYaw) {
        /** The stance at the Lab default values with no carve; live angles are applied as offsets from it. */
        static final Angles DEFAULTS = of(true, 0f);

        static Angles of(boolean defaults, float carve) {
            float turn = v(TURN, defaults);
            // The sign of the stance turn picks the leading side; a turn of zero counts as
            // positive.
            float side = turn >= 0f ? 1f : -1f;

            //  Carve mirrored to the leading side.
            float toes = carve * side;

            float arms = v(CARVE_ARMS, defaults);

            // The arms yaw against the carve and lift with its size either way: carve 0.5 on side
            // 1 with arms 25 gives a counter of −12.5° and a lift of 6.25°.
            float counter = -toes * arms;
            float lift = Math.abs(toes) * arms * 0.5f;
            // The hip adds toes × CARVE_HINGE, halved when toes is positive, so with a hinge of 20
            // a toes value of 0.5 adds 5° and −0.5 gives −10°; the crouch adds |toes| ×
            // CARVE_CROUCH for both signs.
            return new Angles(
                    side, turn, v(WIDTH, defaults),
                    v(CROUCH, defaults) + Math.abs(toes) * v(CARVE_CROUCH, defaults),
                    v(HIP_PITCH, defaults) + toes * (toes > 0 ? 0.5f : 1f) * v(CARVE_HINGE, defaults),
                    v(TORSO_TWIST, defaults),
                    v(HEAD_LOOK, defaults),
                    v(HEAD_PITCH, defaults),
                    v(LEAD_ARM_PITCH, defaults) + lift, v(LEAD_ARM_YAW, defaults) + counter,
                    v(TRAIL_ARM_PITCH, defaults) + lift, v(TRAIL_ARM_YAW, defaults) + counter);
        }

        private static float v(Lab.Value value, boolean defaults) {
            // In defaults mode each value's default is read, so DEFAULTS ignores live edits.
            return defaults ? (float) value.defaultValue() : value.getF();
        }

        /** Body yaw: the stance turn less the torso twist. */
        float rootYaw() {
            // A turn of 80 and a twist of 15 give 65°; a turn of −80 gives −65°.
            return turn - side * twist;
        }

        /** How far the hips sink as the legs spread and bend, for a leg of LEG pixels. */
        float drop() {
            // A width of 24 and a crouch of 12 give cos 24° × cos 12° ≈ 0.894, so the hips drop
            // about 12 × 0.106 ≈ 1.28 px.
            return LEG * (1f - Mth.cos(width * Mth.DEG_TO_RAD) * Mth.cos(crouch * Mth.DEG_TO_RAD));
        }

        /** The base rotation from the hip pitch. */
        private Matrix3f unleaned() {
            // Every limb starts from the hip pitch, so the limbs follow the body's hinge.
            return new Matrix3f().rotateX(-hip * Mth.DEG_TO_RAD);
        }

        /** Leg rotation: twist, then spread, then knee bend. */
        Vec3f leg(boolean right) {
            return euler(unleaned()
                    .rotateY(side * twist * Mth.DEG_TO_RAD)
                    .rotateZ((right ? width : -width) * Mth.DEG_TO_RAD)
                    .rotateX(-crouch * Mth.DEG_TO_RAD));
        }

        /** Arm rotation for the lead or trail arm. */
        Vec3f arm(boolean right) {
            // The lead arm is the right arm when side is negative and the left arm when it is
            // positive.
            boolean lead = right == side < 0f;
            float pitch = lead ? leadPitch : trailPitch;
            float yaw = lead ? leadYaw : trailYaw;
            return euler(unleaned()
                    .rotateY((right ? -yaw : yaw) * Mth.DEG_TO_RAD)
                    .rotateZ((right ? pitch : -pitch) * Mth.DEG_TO_RAD));
        }

        /** Head rotation from the view yaw and pitch (radians), turned away by the look angle. */
        Vec3f head(float yaw, float pitch) {
            return euler(unleaned()
                    .rotateY(yaw - side * look * Mth.DEG_TO_RAD)
                    .rotateX(pitch + headPitch * Mth.DEG_TO_RAD));
        }
    }

    /** The adjustment for one bone, or empty for bones the stance leaves alone. */
    static Optional<AdjustmentModifier.PartModifier> bone(String bone, float carve, float headYaw, float headPitch) {
        Angles live = Angles.of(false, carve);
        Angles base = Angles.DEFAULTS;
        // Bone names not listed below get no adjustment.
        return switch (bone) {
            case "body" -> Optional.of(new AdjustmentModifier.PartModifier(
                    new Vec3f((live.hip - base.hip) * Mth.DEG_TO_RAD,
                            (live.rootYaw() - base.rootYaw()) * Mth.DEG_TO_RAD, 0f),
                    new Vec3f(0f, base.drop() - live.drop(), 0f)));
            case "right_leg", "left_leg" ->
                    offset(live.leg(bone.startsWith("right")), base.leg(bone.startsWith("right")));
            case "right_arm", "left_arm" -> offset(live.arm(bone.startsWith("right")), base.arm(bone.startsWith("right")));
            case "head" -> {
                float yaw = headYaw * Mth.DEG_TO_RAD;
                float pitch = headPitch * Mth.DEG_TO_RAD;
                // The head's base is the plain view pitch and yaw, not the defaults, so its offset
                // is the look turn and extra pitch on top of where the player looks.
                yield offset(live.head(yaw, pitch), new Vec3f(pitch, yaw, 0f));
            }
            default -> Optional.empty();
        };
    }

    /**
     * Live minus base, wrapped component-wise so a difference never comes out as a full turn the long way round.
     */
    private static Optional<AdjustmentModifier.PartModifier> offset(Vec3f live, Vec3f base) {
        return Optional.of(new AdjustmentModifier.PartModifier(
                new Vec3f(wrap(live.x() - base.x()), wrap(live.y() - base.y()), wrap(live.z() - base.z())),
                Vec3f.ZERO));
    }

    private static float wrap(float rad) {
        // The round trip through degrees reuses wrapDegrees: a difference of 350° in radians comes
        // back as −10°.
        return Mth.wrapDegrees(rad * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
    }

    /** Euler angles (x, y, z) read back from a rotation matrix. */
    private static Vec3f euler(Matrix3f m) {
        // The clamp keeps rounding just past ±1 from giving NaN; x and z come from atan2, which
        // covers the full −π..π range.
        float y = (float) Math.asin(Mth.clamp(-m.m02(), -1f, 1f));
        float x = (float) Math.atan2(m.m12(), m.m22());
        float z = (float) Math.atan2(m.m01(), m.m00());
        return new Vec3f(x, y, z);
    }
}
