/*
 * Shakes the right_item bone while the "nuke" clip plays, with a strength that ramps up
 * quadratically over a 50-tick wind-up. ClipClock gives the clip's age, and a negative age means
 * no shake. The shake is scaled down in first person.
 */
package com.fensaro.awakened.client;

public final class NukeChargeShake {

    private static final net.minecraft.resources.ResourceLocation CLIP =
        com.fensaro.awakened.core.AwId.of("nuke");
    private static final ClipClock CLOCK = new ClipClock(CLIP);

    private static final float WINDUP_TICKS = 50f;

    private static final float BONE_SHAKE = 0.9f;

    private static final float FIRST_PERSON_SHARE = 0.55f;

    private NukeChargeShake() {}

    public static void register(net.neoforged.bus.api.IEventBus gameBus) {
        AwakenedAnimations.addPoseModifier(NukeChargeShake::bone);
    }

    private static float strength(net.minecraft.world.entity.Entity body, float partialTick) {
        long age = CLOCK.age(body);
        if (age < 0) return 0f;
        // Age 25 gives progress 0.5 and strength 0.25; from age 50 on, the strength stays at 1.
        float progress = net.minecraft.util.Mth.clamp((age + partialTick) / WINDUP_TICKS, 0f, 1f);
        return progress * progress;
    }

    /**
     * Two sines at unrelated rates, weighted 0.6 and 0.4, so the result stays within [-1, 1] and
     * does not repeat quickly.
     */
    private static float jitter(float t, float phase) {
        return 0.6f * net.minecraft.util.Mth.sin(t * 2.7f + phase)
                + 0.4f * net.minecraft.util.Mth.sin(t * 6.1f + phase * 1.7f);
    }

    private static java.util.Optional<com.zigythebird.playeranimcore.animation.layered.modifier.AdjustmentModifier.PartModifier>
            bone(String bone, net.minecraft.world.entity.Entity avatar,
                 boolean firstPerson, float partialTick) {
        // Every other bone gets no modifier.
        if (!"right_item".equals(bone)) return java.util.Optional.empty();
        float s = strength(avatar, partialTick);
        if (s <= 0f) return java.util.Optional.empty();

        float t = avatar.tickCount + partialTick;
        // At full wind-up the amplitude is 0.9, or 0.495 in first person.
        float amplitude = BONE_SHAKE * s * (firstPerson ? FIRST_PERSON_SHARE : 1f);
        // The first vector stays zero, and each axis of the second gets jitter at its own phase so
        // the axes do not move in step.
        return java.util.Optional.of(
                new com.zigythebird.playeranimcore.animation.layered.modifier.AdjustmentModifier.PartModifier(
                        com.zigythebird.playeranimcore.math.Vec3f.ZERO,
                        new com.zigythebird.playeranimcore.math.Vec3f(amplitude * jitter(t, 0),
                                amplitude * jitter(t, 2.1f), amplitude * jitter(t, 4.3f))));
    }
}
