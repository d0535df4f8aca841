package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.AwakenedAnimations;
import com.fensaro.awakened.client.ClipClock;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.AwId;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The position of a Chain-Out caster's hand, which the chains are anchored to.
 *
 * <p>
 * In the third person the hand offsets are applied around the player's eye
 * along the body yaw.
 *
 * <p>
 * In the first person the same offsets are taken relative to the grip pivot,
 * rotated by the arm pitch from
 * {@link AwakenedAnimations#firstPersonArmPitch} and placed off the camera
 * along the view yaw.
 */
public final class VerdictHandAnchor {

    private static final Identifier WHIRL = AwId.of("verdict_whirl");
    private static final Identifier THROW = AwId.of("verdict_throw");
    private static final ClipClock WHIRL_CLOCK = new ClipClock(WHIRL);
    private static final ClipClock THROW_CLOCK = new ClipClock(THROW);

    // Hand offsets per tick of each clip, as (right, up, forward) triples.
    private static final float[] WHIRL_HAND =
    {
        0.453F,
        0.302F,
        0.32F,
        0.245F,
        0.298F,
        0.364F,
        0.045F,
        0.218F,
        0.379F,
        -0.003F,
        0.172F,
        0.379F,
        0.077F,
        0.216F,
        0.371F,
        0.171F,
        0.264F,
        0.34F,
        0.371F,
        0.267F,
        0.39F,
        0.567F,
        0.195F,
        0.412F,
        0.622F,
        0.161F,
        0.404F,
        0.551F,
        0.229F,
        0.373F
    };
    /**
     * Twelve samples. The last matches REST to within 0.0005, so the hand settles into its rest
     * pose without a jump.
     */
    private static final float[] THROW_HAND =
    {
        0.268F,
        0.36F,
        0.183F,
        0.111F,
        0.377F,
        -0.029F,
        0.173F,
        0.371F,
        0.081F,
        0.445F,
        -0.019F,
        0.558F,
        0.41F,
        -0.647F,
        0.536F,
        0.333F,
        -0.836F,
        0.327F,
        0.32F,
        -0.856F,
        0.233F,
        0.312F,
        -0.867F,
        0.136F,
        0.312F,
        -0.868F,
        0.102F,
        0.312F,
        -0.869F,
        0.068F,
        0.312F,
        -0.87F,
        0.034F,
        0.312F,
        -0.87F,
        0.0F
    };
    /**
     * Used when neither clip is playing.
     */
    private static final float[] REST =
    {
        0.3125F,
        -0.87F,
        0.0F
    };

    // The grip pivot the first-person hand offsets are measured from.
    private static final float PIVOT_RIGHT = 0.3125F;
    /**
     * PIVOT_RIGHT equals REST's right offset, so the resting hand sits exactly FP_WIDTH to the
     * right of the camera.
     */
    private static final float PIVOT_UP = -0.245F;

    // Where the pivot sits off the camera in first person.
    private static final double FP_WIDTH = 0.37;

    /**
     * Distance below the camera. FP_WIDTH is the distance to its right.
     */
    private static final double FP_DROP = 0.37;

    private VerdictHandAnchor() {}

    /** The whirl clock's position in [0,1) at {@code partialTick}, −1 if not playing. */
    public static float whirlPhase(Player player, float partialTick) {
        long age = WHIRL_CLOCK.age(player);
        if (age < 0) {
            return -1f;
        }
        // One loop every 10 ticks, matching the ten WHIRL_HAND samples.
        float t = (age + partialTick) / 10f;
        return t - (float) Math.floor(t);
    }

    /** The whirl clock's age in ticks plus {@code partialTick}, −1 if idle. */
    public static float whirlAge(Player player, float partialTick) {
        long age = WHIRL_CLOCK.age(player);
        return age < 0 ? -1f : age + partialTick;
    }

    /**
     * World-space position of {@code player}'s cast hand at {@code partialTick}
     * — which is the end of the chain.
     */
    public static Vec3 hand(Player player, float partialTick, Vec3 camera) {
        // The whirl clip takes precedence over the throw clip.
        float whirl = whirlAge(player, partialTick);
        float r, u, f;
        if (whirl >= 0) {
            // Interpolated between tick samples; the whirl path loops.
            int n = WHIRL_HAND.length / 3;
            // Ten samples, and the double modulo keeps pos in [0, n). Example: age 12.25 blends
            // samples 2 and 3 at k = 0.25.
            float pos = ((whirl % n) + n) % n;
            int i0 = (int) pos;
            // Wraps so the last sample blends back into the first.
            int i1 = (i0 + 1) % n;
            float k = pos - i0;
            r = Mth.lerp(k, WHIRL_HAND[i0 * 3], WHIRL_HAND[i1 * 3]);
            u = Mth.lerp(k, WHIRL_HAND[i0 * 3 + 1], WHIRL_HAND[i1 * 3 + 1]);
            f = Mth.lerp(k, WHIRL_HAND[i0 * 3 + 2], WHIRL_HAND[i1 * 3 + 2]);
        } else {
            long throwAge = THROW_CLOCK.age(player);
            if (throwAge >= 0) {
                // Interpolated between tick samples and held on the last one
                // once the throw has played out.
                int n = THROW_HAND.length / 3;
                // Clamped to the last sample index, 11, so the hand holds there once the throw
                // ends.
                float pos = Math.min(n - 1, throwAge + partialTick);
                int i0 = (int) pos;
                int i1 = Math.min(n - 1, i0 + 1);
                float k = pos - i0;
                r = Mth.lerp(k, THROW_HAND[i0 * 3], THROW_HAND[i1 * 3]);
                u = Mth.lerp(k, THROW_HAND[i0 * 3 + 1], THROW_HAND[i1 * 3 + 1]);
                f = Mth.lerp(k, THROW_HAND[i0 * 3 + 2], THROW_HAND[i1 * 3 + 2]);
            } else {
                r = REST[0];
                u = REST[1];
                f = REST[2];
            }
        }

        Minecraft mc = Minecraft.getInstance();
        // Only the local player in a first-person view is placed off the camera. Everyone else is
        // placed off their body.
        if (player == mc.player && mc.options.getCameraType().isFirstPerson()) {
            return firstPerson(player, partialTick, camera, r, u, f);
        }
        return thirdPerson(player, partialTick, r, u, f);
    }

    /**
     * Offsets follow the body yaw. Up is world up and ignores pitch.
     */
    private static Vec3 thirdPerson(Player player, float partialTick, float r, float u, float f) {
        Vec3 eye = player.getPosition(partialTick).add(0, player.getEyeHeight(), 0);
        float bodyYaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        Vec3 right = AimUtil.horizontalRight(bodyYaw);
        Vec3 fwd = AimUtil.direction(bodyYaw, 0);
        return eye.add(right.scale(r)).add(0, u, 0).add(fwd.scale(f));
    }

    private static Vec3 firstPerson(Player player, float partialTick, Vec3 camera, float r, float u, float f) {
        // View yaw rather than body yaw, so the hand turns with the camera.
        float yaw = player.getViewYRot(partialTick);
        double pitch = Math.toRadians(AwakenedAnimations.firstPersonArmPitch(player.getViewXRot(partialTick)));
        // Taken from the grip pivot so that the pitch rotation turns about it.
        double ar = r - PIVOT_RIGHT;
        double au = u - PIVOT_UP;
        double af = f;
        double cp = Math.cos(pitch);
        double sp = Math.sin(pitch);
        // Rotates the forward and up pair by the arm pitch. The right offset is not rotated.
        double tf = af * cp + au * sp;
        double tu = au * cp - af * sp;
        Vec3 right = AimUtil.horizontalRight(yaw);
        Vec3 fwd = AimUtil.direction(yaw, 0);
        return camera.add(right.scale(FP_WIDTH + ar))
                .add(0, -FP_DROP + tu, 0)
                .add(fwd.scale(tf));
    }
}
