package com.fensaro.awakened.client;

import com.fensaro.awakened.core.AimUtil;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side pyromancer emission anchors: the world-space points used for beam palms, jet nozzles
 * and the thrown fireball's first-person anchor. They are derived from the player's look and the
 * pose angles supplied by {@link AwakenedAnimations}.
 */
public final class PyroSourceAnchors {
    private PyroSourceAnchors() {}

    // ---- combat palms: first-person and third-person arm geometry ----
    private static final float FP_WIDTH = 0.37f, FP_DROP = 0.37f, FP_REACH = 0.70f;
    private static final float TP_WIDTH = 0.31f, TP_DROP = 0.25f, TP_REACH = 0.70f;

    // ---- third-person jet pads: legs pivot from the hip, arms from the shoulders ----
    private static final double HIP_HEIGHT = 0.75;       // body pivot height above feet
    private static final double EYE_OVER_HIP = 0.87f;    // eye height above the hip
    private static final double LEG_WIDTH = 0.11875;     // sideways offset of each leg pivot
    private static final double LEG_REACH = 0.75;        // leg length

    // ---- first-person jet pads ----
    /** Cruise anchors: offsets blended in by the jet cruise factor. */
    private static final double FP_CRUISE_HAND_BACK = 0.55, FP_CRUISE_HAND_OUT = 0.28, FP_CRUISE_HAND_DROP = 0.15, FP_CRUISE_FOOT_BACK = 1.15, FP_CRUISE_FOOT_OUT = 0.12, FP_CRUISE_FOOT_DROP = 0.25;
    // Idle hover: the palms rest down low and tuck in by the player's sides.
    private static final double FP_HOVER_HAND_OUT = 0.40, FP_HOVER_HAND_DROP = 0.60, FP_HOVER_HAND_BACK = 0.15;
    private static final double FP_HOVER_FOOT_OUT = 0.13, FP_HOVER_FOOT_DROP = 1.20;

    /** Nozzle points: two hands, and optionally two feet. */
    public record Nozzles(Vec3 left, Vec3 right, Vec3 leftFoot, Vec3 rightFoot) {
        /**
         * Hands only: the feet stay null, so point(2) and point(3) return null here.
         */
        public Nozzles(Vec3 left, Vec3 right) {
            this(left, right, null, null);
        }

        public boolean feet() {
            // Only the left foot is checked, so the feet are treated as both present or both
            // absent.
            return leftFoot != null;
        }

        public int count() {
            return feet() ? 4 : 2;
        }

        /** Slot 0 left hand, 1 right hand, 2 left foot, anything else right foot. */
        public Vec3 point(int slot) {
            return switch (slot) {
                case 0 -> left;
                case 1 -> right;
                case 2 -> leftFoot;
                // Any slot other than 0, 1 or 2 maps to the right foot, including out-of-range
                // values.
                default -> rightFoot;
            };
        }
    }

    /**
     * Combat-palm nozzles for the beam family — {@code -1} left, {@code +1} right, via
     * {@link AimUtil#shoulderHand}, with first- or third-person arm geometry.
     */
    public static Nozzles beamPalms(LivingEntity p, float pt, Vec3 eye, boolean firstPerson) {
        float yaw = p.getViewYRot(pt);
        float pitch = p.getViewXRot(pt);
        // The third-person arm angle also depends on crouching; first person depends on pitch
        // alone.
        float arm = firstPerson
            ? AwakenedAnimations.firstPersonArmPitch(pitch)
            : AwakenedAnimations.aimedChannelArmPitch(p, pitch, p.isCrouching());
        float w = firstPerson ? FP_WIDTH : TP_WIDTH;
        float drop = firstPerson ? FP_DROP : TP_DROP;
        float reach = firstPerson ? FP_REACH : TP_REACH;
        return new Nozzles(
            AimUtil.shoulderHand(eye, yaw, arm, -1, w, drop, reach),
            AimUtil.shoulderHand(eye, yaw, arm, +1, w, drop, reach));
    }

    /**
     * All four jet nozzles — left/right palms and left/right feet. Third person swings the shoulders
     * around the hip by the body pitch and applies the arm and leg pitch and splay; first person
     * blends between the hover and cruise anchors.
     */
    public static Nozzles jetAnchors(LivingEntity p, float pt, Vec3 eye, boolean firstPerson) {
        if (firstPerson) return jetAnchorsFirstPerson(p, pt, eye);
        float yaw = p.getViewYRot(pt);
        double body = Math.toRadians(AwakenedAnimations.jetBodyPitch(p));
        // 0.87 − 0.25 = 0.62 from the hip pivot up to the shoulder pivot.
        double armDrop = EYE_OVER_HIP - TP_DROP; // hip → shoulder pivot
        Vec3 forward = AimUtil.direction(yaw, 0f);
        Vec3 right = AimUtil.horizontalRight(yaw);
        // Shoulder midpoint: the hip→shoulder offset swings around the hip by the body pitch.
        Vec3 hip = eye.add(0, HIP_HEIGHT - p.getEyeHeight() + AwakenedAnimations.jetBodySink(p), 0);
        // Body pitch 0 puts the shoulders 0.62 straight above the hip; at 90° they sit 0.62
        // forward at hip height.
        Vec3 shoulderMid = hip
            .add(0, armDrop * Math.cos(body), 0)
            .add(forward.scale(armDrop * Math.sin(body)));
        // The +90 shifts the animation's arm angle into the look-pitch frame that direction()
        // takes.
        double armLook = AwakenedAnimations.jetArmPitch(p) + 90.0;
        double armSpl = Math.toRadians(AwakenedAnimations.jetArmSplay(p));
        // Splay splits the 0.70 reach: 0° keeps it all along the arm with the palm 0.31 out, while
        // 30° gives about 0.61 along and 0.31 + 0.35 = 0.66 out.
        Vec3 upper = AimUtil.direction(yaw, armLook).scale(TP_REACH * Math.cos(armSpl));
        double palmRight = TP_WIDTH + TP_REACH * Math.sin(armSpl);
        // Legs hang from the hip pivot.
        double legLook = AwakenedAnimations.jetLegPitch(p) + 90.0;
        double legSpl = Math.toRadians(AwakenedAnimations.jetLegSplay(p));
        // The legs use the same split as the arms, but pivot from the hip with a 0.75 reach.
        Vec3 lower = AimUtil.direction(yaw, legLook).scale(LEG_REACH * Math.cos(legSpl));
        double legRight = LEG_WIDTH + LEG_REACH * Math.sin(legSpl);
        return new Nozzles(
            shoulderMid.add(right.scale(-palmRight)).add(upper),
            shoulderMid.add(right.scale(+palmRight)).add(upper),
            hip.add(right.scale(-legRight)).add(lower),
            hip.add(right.scale(+legRight)).add(lower));
    }

    /**
     * First-person jet pads: fixed hover offsets below the eye, blended toward cruise offsets along
     * the exhaust direction by the jet cruise factor.
     */
    private static Nozzles jetAnchorsFirstPerson(LivingEntity p, float pt, Vec3 eye) {
        float yaw = p.getViewYRot(pt);
        Vec3 right = AimUtil.horizontalRight(yaw);
        double c = AwakenedAnimations.jetCruise(p);
        Vec3 flatBack = AimUtil.direction(yaw, 0f).scale(-FP_HOVER_HAND_BACK);
        Vec3 hoverHand = eye.add(flatBack).add(0, -FP_HOVER_HAND_DROP, 0);
        Vec3 hoverFoot = eye.add(0, -FP_HOVER_FOOT_DROP, 0);
        // With no cruise the pads use yaw only, ignore pitch, and skip the exhaust-aim lookup.
        if (c <= 0) {
            return new Nozzles(
                hoverHand.add(right.scale(-FP_HOVER_HAND_OUT)), hoverHand.add(right.scale(+FP_HOVER_HAND_OUT)),
                hoverFoot.add(right.scale(-FP_HOVER_FOOT_OUT)), hoverFoot.add(right.scale(+FP_HOVER_FOOT_OUT)));
        }
        Vec3 view = p.getViewVector(pt);
        Vec3 back = AwakenedAnimations.jetExhaustAim(p, view);
        // up is perpendicular to the view, so the cruise drop tilts with the look pitch.
        Vec3 up = right.cross(view);
        Vec3 cruiseHand = eye.add(back.scale(FP_CRUISE_HAND_BACK)).add(up.scale(-FP_CRUISE_HAND_DROP));
        Vec3 cruiseFoot = eye.add(back.scale(FP_CRUISE_FOOT_BACK)).add(up.scale(-FP_CRUISE_FOOT_DROP));
        // Sideways spread blends with the same factor: c = 0.5 puts the hands 0.34 out and the
        // feet 0.125 out.
        double hand = Mth.lerp(c, FP_HOVER_HAND_OUT, FP_CRUISE_HAND_OUT);
        double foot = Mth.lerp(c, FP_HOVER_FOOT_OUT, FP_CRUISE_FOOT_OUT);
        Vec3 hand2 = hoverHand.lerp(cruiseHand, c);
        Vec3 foot2 = hoverFoot.lerp(cruiseFoot, c);
        return new Nozzles(
            hand2.add(right.scale(-hand)), hand2.add(right.scale(+hand)),
            foot2.add(right.scale(-foot)), foot2.add(right.scale(+foot)));
    }

    /** One raycast — the beam's block-clipped endpoint, up to 20 blocks along {@code aimDir}. */
    public static Vec3 beamEnd(Level level, LivingEntity p, Vec3 eye, Vec3 aimDir) {
        Vec3 to = eye.add(aimDir.scale(20.0));
        // Only block colliders stop the beam; fluids and entities are passed through.
        BlockHitResult block = level.clip(new ClipContext(eye, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // On a miss the endpoint is the full 20-block point.
        return block.getType() == HitResult.Type.BLOCK ? block.getLocation() : to;
    }

    /**
     * The thrown fireball's first-person emit anchor — the hand position from
     * {@link AimUtil#shoulderHand} for the given arm.
     */
    public static Vec3 fireballFpAnchor(Player p, float pt, boolean leftArm) {
        // These offsets (0.34, 0.46, 0.6) are separate from the FP_ palm constants, so changing
        // those does not move the fireball anchor.
        return AimUtil.shoulderHand(p.getEyePosition(pt), p.getViewYRot(pt),
            AwakenedAnimations.firstPersonArmPitch(p.getViewXRot(pt)),
            leftArm ? -1 : 1,
            0.34, 0.46, 0.6);
    }
}
