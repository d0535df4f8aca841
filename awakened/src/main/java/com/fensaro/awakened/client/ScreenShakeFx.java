/*
 * Collects camera shakes, either positioned ones from server payloads or local ones with no
 * position. Each unpaused tick ages them and removes each one once its age passes duration plus
 * fade. Whenever camera angles are computed, their strengths are summed into pitch, yaw and roll
 * offsets. Positioned shakes weaken with distance from the player's eyes and are the only ones
 * that add roll. The list is emptied whenever no level is loaded.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.core.net.ScreenShakePayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

public final class ScreenShakeFx {
    private ScreenShakeFx() {}

    private static final List<Shake> SHAKES = new ArrayList<>();

    private static final class Shake {
        // null for a local shake that ignores distance
        final Vec3 pos;
        final float radius;
        final float magnitude;
        final int duration;
        final int fade;
        int age;

        Shake(Vec3 pos, float radius, float magnitude, int duration, int fade) {
            this.pos = pos;
            this.radius = radius;
            this.magnitude = magnitude;
            this.duration = duration;
            this.fade = fade;
        }
    }

    public static void register(IEventBus gameBus) {
        gameBus.addListener(ScreenShakeFx::onClientTick);
        gameBus.addListener(ScreenShakeFx::onCameraAngles);
    }

    public static void add(ScreenShakePayload payload) {
        SHAKES.add(new Shake(new Vec3(payload.x(), payload.y(), payload.z()),
                payload.radius(), payload.magnitude(), payload.duration(), payload.fade()));
    }

    /**
     * A magnitude of zero or less is ignored.
     */
    public static void local(float magnitude, int duration, int fade) {
        if (magnitude <= 0f) return;
        SHAKES.add(new Shake(null, 0f, magnitude, duration, fade));
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            SHAKES.clear();
            return;
        }
        if (mc.isPaused() || SHAKES.isEmpty()) return;
        Iterator<Shake> it = SHAKES.iterator();
        while (it.hasNext()) {
            Shake s = it.next();
            // age is incremented before the comparison, so with duration 10 and fade 5 the shake
            // is removed on the tick its age reaches 16.
            if (++s.age > s.duration + s.fade) it.remove();
        }
    }

    private static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (SHAKES.isEmpty() || !ClientConfig.SCREEN_SHAKE.get()) return;
        Player player = Minecraft.getInstance().player;
        if (player == null) return;

        float partial = (float) event.getPartialTick();
        float t = player.tickCount + partial;
        float amp = 0f;
        float rollAmp = 0f;
        for (Shake s : SHAKES) {
            float a = s.age + partial;
            // A shake runs at full magnitude for its duration, then fades quadratically. Dividing
            // by fade + 1 avoids division by zero when fade is 0. Halfway through a fade of 5, at
            // a = duration + 3, it is at a quarter.
            float base = a < s.duration
                    ? s.magnitude
                    : s.magnitude * sq(1f - (a - s.duration) / (s.fade + 1f));
            if (s.pos == null) {
                amp += base;
            } else {
                float dist = (float) s.pos.distanceTo(player.getEyePosition());
                // Falloff is (1 − dist/radius)²: a quarter of the strength at half the radius, and
                // nothing at or beyond the radius.
                float here = base * sq(1f - Mth.clamp(dist / s.radius, 0f, 1f));
                amp += here;
                rollAmp += here;
            }
        }
        float intensity = ClientConfig.SCREEN_SHAKE_INTENSITY.get().floatValue();
        // Each sum is capped at 1 before the config scale is applied, so overlapping shakes never
        // exceed one full shake.
        rollAmp = Math.min(rollAmp, 1f) * intensity;
        amp = Math.min(amp, 1f) * intensity;
        // Amplitudes too small to notice leave the camera untouched.
        if (amp <= 1e-4f) return;
        // Each axis uses its own frequency (3, 5 and 4 per tick) and phase so they do not move in
        // step. The peak offset is 25 degrees times the amplitude.
        event.setPitch(event.getPitch() + amp * Mth.cos(t * 3f + 2f) * 25f);
        event.setYaw(event.getYaw() + amp * Mth.cos(t * 5f + 1f) * 25f);
        event.setRoll(event.getRoll() + rollAmp * Mth.cos(t * 4f) * 25f);
    }

    private static float sq(float f) {
        return f * f;
    }
}
