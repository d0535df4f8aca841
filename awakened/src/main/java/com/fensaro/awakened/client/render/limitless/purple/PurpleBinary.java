/*
 * Draws the merging pair of the purple charge: a blue orb on the left hand and a red one on the
 * right, drawn toward the merge point as the fuse runs and swallowed by the ball as it forms.
 */
package com.fensaro.awakened.client.render.limitless.purple;

import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.LimitlessMesh;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The blue and red halves before they become purple. Paint lays a dark body under each orb;
 * light adds the glow, a rim and a streak toward the merge point.
 */
final class PurpleBinary {
    private static final int BLUE = 0x2A62FF;
    private static final int RED = 0xFF1A36;
    private static final int BLUE_HOT = 0xCCDFFF;
    private static final int RED_HOT = 0xFFCCD6;
    private static final int BLUE_DEEP = 0x0A1E6A;
    private static final int RED_DEEP = 0x6A0A14;

    /** Orb radius at full form, in blocks. */
    private static final float R = 0.16F;

    /** Where a hand's orb sits: from the hand to the merge point as the fuse eases in. */
    private static Vector3f at(LimitlessFrame f, Vec3 hand, Vec3 merge, float fuse) {
        float t = Ease.smooth(fuse);
        return f.rel(hand.add(merge.subtract(hand).scale(t)));
    }

    /** The orbs' opacity: formed, then absorbed as the fuse completes. */
    private static float alpha(float clock, float form) {
        return form * (1F - Ease.ramp(PurpleBeats.fuse(clock), 0.7F, 0.3F));
    }

    void paint(LimitlessMesh m, LimitlessFrame f, PurpleBeats b, float clock, float form) {
        float a = alpha(clock, form);
        if (a <= 0.003F) return;
        float fuse = PurpleBeats.fuse(clock);
        float r = R * form;
        m.disc(at(f, b.left, b.merge, fuse), r, 24, LimitlessMesh.rgba(BLUE_DEEP, 0.8F * a), LimitlessMesh.rgba(BLUE, 0.3F * a));
        m.disc(at(f, b.right, b.merge, fuse), r, 24, LimitlessMesh.rgba(RED_DEEP, 0.8F * a), LimitlessMesh.rgba(RED, 0.3F * a));
    }

    void light(LimitlessMesh m, LimitlessFrame f, PurpleBeats b, float clock, float form, float presence, float held) {
        float a = alpha(clock, form) * presence;
        if (a <= 0.003F) return;
        float fuse = PurpleBeats.fuse(clock);
        // The orbs swell a little with the held scale and pulse on their own beat.
        float r = R * form * (0.75F + 0.25F * held) * (1F + 0.08F * (float) Math.sin(clock * 0.9F));
        Vector3f c = f.rel(b.merge);
        orb(m, at(f, b.left, b.merge, fuse), c, r, a, BLUE, BLUE_HOT);
        orb(m, at(f, b.right, b.merge, fuse), c, r, a, RED, RED_HOT);
    }

    private static void orb(LimitlessMesh m, Vector3f p, Vector3f merge, float r, float a, int rgb, int hot) {
        m.disc(p, r * 2.2F, 24, LimitlessMesh.rgba(rgb, 0.5F * a), LimitlessMesh.rgba(rgb, 0F));
        m.disc(p, r * 0.6F, 16, LimitlessMesh.rgba(hot, a), LimitlessMesh.rgba(rgb, 0.4F * a));
        m.ring(p, r * 1.1F, r * 0.12F, 32, LimitlessMesh.rgba(hot, 0.7F * a), LimitlessMesh.rgba(rgb, 0F));
        // A streak toward the merge point, the pull between the halves.
        if (p.distance(merge) > r) m.streak(p, merge, r * 0.4F, 0F, LimitlessMesh.rgba(rgb, 0.5F * a), LimitlessMesh.rgba(hot, 0F));
    }
}
