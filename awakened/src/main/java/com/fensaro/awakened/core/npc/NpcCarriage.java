package com.fensaro.awakened.core.npc;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;

/**
 * Look, body, and walking, as a group: the move, look and body controls of a {@link PoweredNpc},
 * sharing whether the NPC is facing its target this tick and which way it is walking.
 */
final class NpcCarriage {

    /** Fraction of the remaining gap the head closes per tick. */
    private static final float HEAD_EASE = 0.5F;
    /** Degrees - the smallest head move, so it never crawls the last few degrees. */
    private static final float HEAD_MIN_STEP = 1.5F;
    private static final float HEAD_REST_SPEED = 10F;

    /** The farthest the head may turn from the body, degrees. */
    private static final float BODY_MAX = 50F;
    /** Fraction of the gap the body closes per tick while not casting. */
    private static final float BODY_EASE = 0.3F;
    /** Fraction of the gap to the head the body closes per tick while casting. */
    private static final float BODY_CAST_EASE = 0.5F;
    /** Below this squared distance moved per tick it counts as standing still. */
    private static final double WALKING_SQR = 0.0025;
    /** Walking more than this many degrees off the head's facing turns the body to walk backwards. */
    private static final float BACKWARDS = 95F;

    private final PoweredNpc npc;
    /** The tick on which {@link Move} last found the NPC facing its target. */
    private int facingTick = Integer.MIN_VALUE;
    /** The horizontal heading this tick's {@link Move} wanted; NaN = none. */
    private float heading = Float.NaN;

    NpcCarriage(PoweredNpc npc) {
        this.npc = npc;
    }

    /** Whether the NPC is facing its target this very tick. */
    boolean facing() {
        // facingTick holds Integer.MIN_VALUE when not facing, which no tick count matches, so a
        // stale record reads as not facing.
        return facingTick == npc.tickCount;
    }

    /**
     * Steps a yaw a bounded fraction of the way toward {@code target}, the short way round,
     * never by more than {@code maxStep}.
     */
    static float ease(float current, float target, float maxStep) {
        // Example with maxStep 30: delta 10 steps 5; delta 2 gives 1, which is raised to 1.5;
        // delta 1 steps exactly 1 and lands. A target of -170 from 170 gives delta 20, the short
        // way round.
        float delta = Mth.wrapDegrees(target - current);
        // Floor the tail so the head doesn't come to rest short of its target.
        float step = delta * HEAD_EASE;
        if (Math.abs(step) < HEAD_MIN_STEP) {
            // The floor is capped at the remaining delta, so it never overshoots the target.
            step = Math.copySign(Math.min(Math.abs(delta), HEAD_MIN_STEP), delta);
        }
        return current + Mth.clamp(step, -maxStep, maxStep);
    }

    /**
     * Turns the entity to the head's facing and, while a heading is set, rewrites forward and
     * strafe input so it still walks along that heading.
     */
    private void square() {
        // Body yaw now equals head yaw, so the walk input has to be turned to keep the path.
        npc.setYRot(npc.getYHeadRot());
        if (!Float.isNaN(heading)) {
            float speed = npc.getSpeed();
            // r is the heading relative to the new yaw. r of 0 gives pure forward input, and r of
            // 90 degrees gives pure strafe.
            float r = (heading - npc.getYRot()) * Mth.DEG_TO_RAD;
            npc.setZza(speed * Mth.cos(r));
            npc.setXxa(-speed * Mth.sin(r));
        }
    }

    /**
     * Records each tick's facing and the heading it is walking toward. While facing, vanilla's
     * movement runs but the yaw it would turn to is undone.
     */
    static final class Move extends MoveControl {
        private final PoweredNpc npc;
        private final NpcCarriage carriage;

        Move(PoweredNpc npc, NpcCarriage carriage) {
            super(npc);
            this.npc = npc;
            this.carriage = carriage;
        }

        @Override
        public void tick() {
            // Facing needs a target, and either the brain aimed this tick or the look control is
            // on the target.
            boolean facing = npc.getTarget() != null && (npc.aimedThisTick() || npc.getLookControl().isLookingAtTarget());
            carriage.facingTick = facing ? npc.tickCount : Integer.MIN_VALUE;

            // Clear the previous tick's strafe input.
            npc.setXxa(0F);

            if (!facing) {
                carriage.heading = Float.NaN;
                super.tick();
                return;
            }

            // Only MOVE_TO walks toward a point; a jump keeps the heading it had.
            if (operation == MoveControl.Operation.MOVE_TO) {
                double dx = wantedX - npc.getX();
                double dz = wantedZ - npc.getZ();
                // 2.5e-7 is 0.0005 blocks squared; closer than that there is no heading.
                // Subtracting 90 turns atan2's angle into Minecraft yaw: dx 0, dz 1 gives atan2 90
                // and yaw 0.
                carriage.heading = dx * dx + dz * dz > 2.5e-7 ? (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90F : Float.NaN;
            } else if (operation != MoveControl.Operation.JUMPING) {
                carriage.heading = Float.NaN;
            }

            // Keep the facing yaw; vanilla would turn toward the waypoint.
            float facingYaw = npc.getYRot();
            super.tick();
            // super.tick() still sets speed and forward input; only its turn toward the waypoint
            // is dropped.
            npc.setYRot(facingYaw);
        }
    }

    /**
     * Eases the head toward its look target instead of vanilla's fixed-step rotation, and rests it
     * back toward the body when there is nothing to look at.
     */
    static final class Look extends LookControl {
        private final PoweredNpc npc;
        private final NpcCarriage carriage;

        Look(PoweredNpc npc, NpcCarriage carriage) {
            super(npc);
            this.npc = npc;
            this.carriage = carriage;
        }

        @Override
        public void tick() {
            // When the brain aimed this tick it already set the rotation.
            if (!npc.aimedThisTick()) {
                if (lookAtCooldown > 0) {
                    lookAtCooldown--;
                    // The ease is capped per tick by vanilla's max rotation speeds.
                    getYRotD().ifPresent(y -> npc.yHeadRot = ease(npc.yHeadRot, y, yMaxRotSpeed));
                    getXRotD().ifPresent(x -> npc.setXRot(ease(npc.getXRot(), x, xMaxRotAngle)));
                } else {
                    // Nothing to look at: settle the head back to the body and level the pitch.
                    npc.yHeadRot = ease(npc.yHeadRot, npc.yBodyRot, HEAD_REST_SPEED);
                    npc.setXRot(ease(npc.getXRot(), 0F, HEAD_REST_SPEED));
                }
            }
            // While facing, the body yaw is squared to the head instead of clamping the head to
            // the body.
            if (carriage.facing()) carriage.square();
            else clampHeadRotationToBody();
        }
    }

    /**
     * Eases the body toward the walking direction, turning it to walk backwards when the head
     * faces away from that direction, and keeps it within {@link #BODY_MAX} of the head.
     */
    static final class Body extends BodyRotationControl {
        private final PoweredNpc npc;

        Body(PoweredNpc npc) {
            super(npc);
            this.npc = npc;
        }

        @Override
        public void clientTick() {
            float head = npc.getYHeadRot();
            if (npc.isCasting()) {
                // While casting the body follows the head.
                npc.yBodyRot += Mth.wrapDegrees(head - npc.yBodyRot) * BODY_CAST_EASE;
                return;
            }
            // Walking more than BACKWARDS degrees off the head's facing walks backwards instead of turning.
            double dx = npc.getX() - npc.xo;
            double dz = npc.getZ() - npc.zo;
            float want = npc.yBodyRot;
            // 0.0025 squared is 0.05 blocks moved per tick.
            if (dx * dx + dz * dz > WALKING_SQR) {
                float walk = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90F;
                // Example: head 0, walk 180. The difference is 180, above 95, so want is 0 and the
                // body keeps facing the head while the NPC backs away.
                want = Math.abs(Mth.wrapDegrees(head - walk)) > BACKWARDS ? walk - 180F : walk;
            }
            npc.yBodyRot += Mth.wrapDegrees(want - npc.yBodyRot) * BODY_EASE;
            // The head leads; the body stays within BODY_MAX of it.
            float off = Mth.wrapDegrees(head - npc.yBodyRot);
            // Example: off 70 moves the body 20 toward the head, leaving it exactly 50 behind.
            if (Math.abs(off) > BODY_MAX) npc.yBodyRot += off - Math.copySign(BODY_MAX, off);
        }
    }
}
