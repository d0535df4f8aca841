/*
 * The purple ball drawn as a radiant sphere: a dark violet body with a bright rim in the paint
 * layer, and a halo, a hot core and crawling blue/red arcs in the light layer.
 */
package com.fensaro.awakened.client.render.limitless.purple;

import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.LimitlessMesh;

/**
 * The look used for both the charge and the sphere. Everything scales from the {@link Ball}'s
 * radius, alpha and glow, and fades as the camera enters the ball.
 */
public final class PurpleRadiant extends PurpleBallLook {
    private static final int BODY = 0x24004A;
    private static final int VIO = 0x9A50FF;
    private static final int VIO_HOT = 0xE6D6FF;

    private final PurpleArcs arcs = new PurpleArcs();

    @Override
    protected void paintBall(LimitlessFrame f, LimitlessMesh m, Ball ball) {
        float a = ball.a() * nearFade(ball.c(), ball.r());
        if (a <= 0.003F) return;
        // Dark in the middle, lit toward the rim, so the sphere reads as a hole rimmed with light.
        m.sphere(ball.c(), ball.r(), 12, 24, (n, facing) -> LimitlessMesh.mix(
            LimitlessMesh.rgba(BODY, 0.92F * a), LimitlessMesh.rgba(VIO, 0.8F * a), 1F - Math.max(0F, facing)));
    }

    @Override
    protected void lightBall(LimitlessFrame f, LimitlessMesh m, Ball ball) {
        float near = nearFade(ball.c(), ball.r() * 1.6F);
        float a = ball.a() * near;
        if (a <= 0.003F) return;
        float glow = Math.min(1F, ball.glow());
        // A slow breathing on the halo, steadier in flight.
        float breathe = 1F + (ball.flying() ? 0.03F : 0.08F) * (float) Math.sin(ball.age() * 0.35F);
        m.disc(ball.c(), ball.r() * 2.4F * breathe, 32, LimitlessMesh.rgba(VIO, 0.35F * a * (0.5F + 0.5F * glow)), LimitlessMesh.rgba(VIO, 0F));
        m.ring(ball.c(), ball.r() * 1.02F, ball.r() * 0.1F, 48, LimitlessMesh.rgba(VIO_HOT, 0.8F * a), LimitlessMesh.rgba(VIO, 0F));
        m.disc(ball.c(), ball.r() * 0.35F, 20, LimitlessMesh.rgba(VIO_HOT, a * Ease.smooth(glow)), LimitlessMesh.rgba(VIO, 0F));
        arcs.glow(m, ball, 6F, 0.35F, near, 0.05F);
    }
}
