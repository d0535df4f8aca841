/*
 * Acts as a SoundDuck source with one gain shared by every sound. On each tick, every player in
 * the level has their Purple cast turned into a duck depth, weighted by distance from the local
 * player's eyes, and the lowest resulting gain is kept. gain(SoundInstance) returns that cached
 * value, and tick reports true only when it changed enough to matter.
 */
package com.fensaro.awakened.client.limitless;

import com.fensaro.awakened.client.SoundDuck;
import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.content.limitless.LimitlessCast;
import com.fensaro.awakened.content.limitless.purple.PurpleCast;
import com.fensaro.awakened.core.Lab;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Ducks the game's sound while a nearby player charges Purple: overcharge beats deepen it, pulling in takes it to the pull depth, and after release while pulling it comes
 * back over a few ticks. The depth fades with the distance to each caster, between the near and far ranges.
 */
final class PurpleDuck implements SoundDuck.Source {

    private static final Lab.Value OVER = Lab.CLIENT.def("limitless.purple.duck_over", 0.5, 0, 1, 0.01);
    private static final Lab.Value PULL = Lab.CLIENT.def("limitless.purple.duck_pull", 0.94, 0, 1, 0.01);
    private static final Lab.Value RETURN = Lab.CLIENT.def("limitless.purple.duck_return", 3.0, 0, 20, 1);
    private static final Lab.Value NEAR = Lab.CLIENT.def("limitless.purple.duck_near", 8.0, 0, 64, 1);
    private static final Lab.Value FAR = Lab.CLIENT.def("limitless.purple.duck_far", 28.0, 1, 96, 1);
    /**
     * Smallest gain change worth reporting.
     */
    private static final float STEP = 0.004F;

    /**
     * Cached gain, where 1 means no ducking; it changes only inside tick.
     */
    private float gain = 1F;

    private PurpleDuck() {}

    static void register() {
        SoundDuck.add(new PurpleDuck());
    }

    @Override
    public boolean tick(Minecraft mc) {
        float next = 1F;
        if (mc.level != null && mc.player != null) {
            long now = mc.level.getGameTime();
            Vec3 ear = mc.player.getEyePosition();
            float near = NEAR.getF();
            // far is kept at least one block past near, so the fade divisor below is never zero.
            float far = Math.max(near + 1, FAR.getF());
            float over = OVER.getF(), pull = PULL.getF(), back = RETURN.getF();
            for (Player p : mc.level.players()) {
                float depth = depth(PurpleCast.of(p), now, over, pull, back);
                if (depth <= 0F) {
                    continue;
                }
                // Full depth within near, fading to none at far; the deepest caster wins.
                double d = ear.distanceTo(p.getEyePosition());
                // With near 8, far 28 and the caster 18 blocks away, k is 0.5; a depth of 0.94
                // then gives gain 0.53.
                float k = d <= near ? 1F : Math.max(0F, 1F - (float) (d - near) / (far - near));
                next = Math.min(next, 1F - depth * k);
            }
        }
        // The second clause reports any return to exactly full volume, even a step smaller than
        // STEP, so gain cannot stay stuck just below 1.
        boolean changed = Math.abs(next - gain) > STEP || next >= 1F && gain < 1F;
        if (changed) {
            gain = next;
        }
        return changed;
    }

    /**
     * How deeply this cast ducks the sound right now: the overcharge beats while charging, eased towards the pull depth while pulling in, and the pull depth fading back out
     * after release. 0 if it does not duck.
     */
    private static float depth(PurpleCast cast, long now, float over, float pull, float back) {
        LimitlessCast c = cast.cast();
        // With over at 0.5 and 2 beats, beats here is 0.25.
        float beats = over * cast.beats(now) / 4F; // each overcharge beat ducks deeper
        if (c.live()) {
            // Pulling eases from the beat depth to the pull depth as pullIn rises.
            return cast.pulling()
                    ? beats + (pull - beats) * Ease.smooth(cast.pullIn(now))
                    : beats;
        }
        // Only after release (state 2) with a pull; back > 0 keeps the division defined. With back
        // 3, 1.5 ticks after the end, the depth is pull × 0.5.
        if (c.state() == 2 && cast.pulling() && back > 0F) {
            return pull * (1F - Ease.clamp01((now - c.end()) / back));
        }
        return 0F;
    }

    @Override
    public float gain(SoundInstance sound) {
        // The same gain applies whatever the sound.
        return gain;
    }
}
