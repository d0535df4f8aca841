/*
 * Computes the intro camera pose for the current frame. shot() returns null unless VoidIntro is
 * forcing the camera and the current State moves it; otherwise it builds a close frame just in
 * front of the caster and a wide frame swung off the anchor's facing and raised above the chest.
 * It eases from one to the other with smoothstep, clamps the result inside the shell, and derives
 * yaw and pitch aimed at a target that slides from the close aim point to the chest. Distances are
 * tunable Lab.CLIENT values under the prefix K.
 */
package com.fensaro.awakened.client.limitless.domain;

import com.fensaro.awakened.client.voidview.VoidIntroMode;
import com.fensaro.awakened.content.limitless.domain.VoidAnchorEntity;
import com.fensaro.awakened.core.Lab;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The shot: two frames, eased between.
 *
 * <p>A close frame in front of the caster pulls out to a wide one, and the camera is kept inside the shell.
 */
public final class VoidIntroCamera {
    /** Prefix of the tunable shot values. */
    private static final String K = "limitless.void.shot.";

    /** A frame. */
    public record Shot(Vec3 pos, float yaw, float pitch) {}

    /** Distance of the close frame in front of the caster at the start. */
    private static final Lab.Value CLOSE_FROM = Lab.CLIENT.def(K + "close_from", 1.7, 0.6, 4.0, 0.05);
    /** Distance of the close frame in front of the caster once it has crept in. */
    private static final Lab.Value CLOSE_TO = Lab.CLIENT.def(K + "close_to", 1.35, 0.6, 4.0, 0.05);
    /** The wide frame's distance from the caster, as a fraction of the shell radius. */
    private static final Lab.Value WIDE = Lab.CLIENT.def(K + "wide", 0.62, 0.2, 0.95, 0.01);
    /** How far the wide frame sits above the chest. */
    private static final Lab.Value WIDE_RISE = Lab.CLIENT.def(K + "wide_rise", 2.2, 0.0, 6.0, 0.1);
    /** Degrees the wide frame is turned off the facing axis. */
    private static final Lab.Value WIDE_SWING = Lab.CLIENT.def(K + "wide_swing", 28.0, -90.0, 90.0, 1.0);

    private VoidIntroCamera() {}

    /** The shot, or null while the intro is not moving the camera. */
    @Nullable
    public static Shot shot() {
        if (!VoidIntro.shotActive()) return null;
        Minecraft mc = Minecraft.getInstance();
        // The frame's partial tick is used both for current() and for the caster's position, so
        // the timing and the subject agree between ticks.
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        VoidIntro.State state = VoidIntro.current(pt);
        if (state == null || !state.camera()) return null;
        VoidAnchorEntity anchor = state.anchor();
        // With no level the subject is null and the anchor-based fallback below applies.
        Entity subject = mc.level == null ? null : mc.level.getEntity(anchor.casterId());
        // Without the caster loaded, stand just below the anchor.
        Vec3 feet = subject != null ? subject.getPosition(pt) : anchor.position().subtract(0, 1.2, 0);
        double eyeH = subject != null ? subject.getEyeHeight() : 1.62;
        Vec3 fwd = anchor.forward();
        // fwd turned a quarter turn in the horizontal plane: fwd (0, 0, 1) gives right (-1, 0, 0).
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        // The close aim point, 0.3 below eye height and 0.35 ahead along fwd.
        Vec3 sign = feet.add(0, eyeH - 0.3, 0).add(fwd.scale(0.35));
        Vec3 chest = feet.add(0, eyeH - 0.5, 0);
        float t = state.t();
        Vec3 close;
        if (state.mode() == VoidIntroMode.SHORT) {
            // SHORT has no creep: a fixed frame at twice CLOSE_FROM, 3.4 blocks with the default
            // 1.7, and further to the side.
            close = sign.add(fwd.scale(CLOSE_FROM.get() * 2)).add(right.scale(0.4));
        } else {
            // Creeps in over the first 30 ticks; at t = 15 smooth(0.5) = 0.5, so d = 1.525 with
            // the defaults.
            float creep = smooth(Mth.clamp(t / 30, 0, 1));
            double d = Mth.lerp(creep, CLOSE_FROM.get(), CLOSE_TO.get());
            close = sign.add(fwd.scale(d)).add(right.scale(0.22)).add(0, -0.08, 0);
        }
        // The full intro holds the close frame for its first 30 ticks before pulling out.
        float start = state.mode() == VoidIntroMode.SHORT ? 0 : 30;
        // The divisor is never zero, since 30 > 0 and 44 > 30; in the full intro t = 37 gives 7 /
        // 14 = 0.5 and pull 0.5.
        float pull = smooth(Mth.clamp((t - start) / (state.length() - start), 0, 1));
        double swing = Math.toRadians(WIDE_SWING.get());
        // fwd turned toward right by WIDE_SWING; the default 28 degrees weighs them about 0.883
        // and 0.469.
        Vec3 wideDir = fwd.scale(Math.cos(swing)).add(right.scale(Math.sin(swing)));
        // For a shell of radius 10 the wide frame is 6.2 blocks out from the chest and 2.2 above
        // it.
        Vec3 wide = chest.add(wideDir.scale(anchor.radius() * WIDE.get())).add(0, WIDE_RISE.get(), 0);
        Vec3 pos = close.lerp(wide, pull);
        Vec3 look = sign.lerp(chest, pull);
        // The camera never leaves the shell.
        pos = insideSphere(pos, anchor);
        Vec3 dir = look.subtract(pos);
        // The floor avoids dividing by zero when position and target meet, and the clamp keeps
        // asin inside its domain.
        double len = Math.max(1e-4, dir.length());
        // Yaw 0 faces +z: a direction (1, 0, 0) gives atan2(-1, 0) = -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
        float pitch = (float) Math.toDegrees(-Math.asin(Mth.clamp(dir.y / len, -1.0, 1.0)));
        return new Shot(pos, yaw, pitch);
    }

    /** Pulls the position back to at least a block inside the shell's wall, never nearer the centre than one block. */
    private static Vec3 insideSphere(Vec3 pos, VoidAnchorEntity anchor) {
        Vec3 center = anchor.position();
        Vec3 off = pos.subtract(center);
        // Radius 8 gives a limit of 7; for a radius under 2 the limit stays at 1.
        double max = Math.max(1.0, anchor.radius() - 1.0);
        // off has length above max, which is at least 1, so normalize never sees a zero vector.
        return off.length() > max ? center.add(off.normalize().scale(max)) : pos;
    }

    /** Smoothstep: the camera gathers speed and gently stops. */
    private static float smooth(float x) {
        // No clamp here, so callers clamp x to 0..1 first; smooth(0) = 0, smooth(0.5) = 0.5,
        // smooth(1) = 1.
        return x * x * (3 - 2 * x);
    }
}
