package com.fensaro.awakened.content.earth;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * One tick of Stone Mech movement from pilot input, run the same way on the server and on the piloting client (which
 * predicts it). WASD walks relative to the yaw, sprint speeds up forward walking, jump hops, and a leap throws the mech
 * up and forward; its horizontal speed stays boosted until it lands. Gravity is applied here, since the mech has no AI.
 */
public final class MechMotion {
    /** Walk speed per point of the movement-speed attribute. */
    private static final double SPEED_MULT = 0.9;
    private static final double SPRINT_MULT = 1.4;
    private static final double GRAVITY = 0.08;
    private static final double DRAG = 0.98;
    private static final double HOP = 0.5;
    private static final double LEAP_UP = 1.1;
    /** Horizontal speed multiplier while airborne from a leap. */
    private static final double LEAP_AIR_MULT = 2.2;

    private MechMotion() {}

    public static void step(StoneMechEntity mech, float yaw, float pitch, float forward, float strafe, boolean jump,
                            boolean sprint, boolean leap) {
        mech.setYRot(yaw);
        mech.setYBodyRot(yaw);
        mech.setYHeadRot(yaw);
        mech.setXRot(pitch);

        float yawRad = yaw * Mth.DEG_TO_RAD;
        double sin = Mth.sin(yawRad);
        double cos = Mth.cos(yawRad);
        Vec3 wish = new Vec3(strafe * cos - forward * sin, 0.0, forward * cos + strafe * sin);
        if (wish.lengthSqr() > 1.0E-4) {
            wish = wish.normalize();
        }
        boolean grounded = mech.onGround();
        if (grounded && !leap) {
            mech.leaping = false;
        }
        double speed = mech.getAttributeValue(Attributes.MOVEMENT_SPEED) * SPEED_MULT
                * (sprint && forward > 0.0F ? SPRINT_MULT : 1.0);
        double vy = (mech.vy - GRAVITY) * DRAG;
        if (leap) {
            vy = LEAP_UP;
            mech.leaping = true;
            // A leap with no input goes where the mech faces.
            if (wish.lengthSqr() < 1.0E-4) {
                wish = new Vec3(-sin, 0.0, cos);
            }
        } else if (grounded && jump) {
            vy = HOP;
        }
        if (mech.leaping) {
            speed *= LEAP_AIR_MULT;
        }
        mech.setDeltaMovement(wish.x * speed, vy, wish.z * speed);
        mech.move(MoverType.SELF, mech.getDeltaMovement());
        if (mech.verticalCollision) {
            vy = 0.0;
        }
        mech.vy = vy;
        // The stone body shrugs off falls; landings are the pound's business.
        mech.resetFallDistance();
        if (mech.level().isClientSide()) {
            mech.calculateEntityAnimation(false);
        }
    }
}
