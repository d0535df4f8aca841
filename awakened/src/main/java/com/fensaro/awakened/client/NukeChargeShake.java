package com.fensaro.awakened.client;

import com.fensaro.awakened.core.AwId;
import com.zigythebird.playeranimcore.animation.layered.modifier.AdjustmentModifier;
import com.zigythebird.playeranimcore.math.Vec3f;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;

/**
 * Shakes the avatar's item arm while the {@code nuke} clip plays, growing over the
 * charge windup. Applied as a pose modifier through
 * {@link AwakenedAnimations#addPoseModifier}, on top of whatever the clip writes.
 */
public final class NukeChargeShake {
    private static final Identifier CLIP = AwId.of("nuke");

    /** Tracks how long the clip has been playing on an entity. */
    private static final ClipClock CLOCK =
            new ClipClock(CLIP);

    private static final float WINDUP_TICKS = 50.0f;

    /** Shake amplitude at full strength, in the bone's rotation units. */
    private static final float BONE_SHAKE = 0.9f;

    /** Share of the shake kept in first person. */
    private static final float FIRST_PERSON_SHARE = 0.55f;

    private NukeChargeShake() {
    }

    public static void register(IEventBus gameBus) {
        AwakenedAnimations.addPoseModifier(NukeChargeShake::bone);
    }

    /** 0 → 1 over the charge windup, eased in so the shake grows into the threshold. */
    private static float strength(Entity body, float partialTick) {
        long age = CLOCK.age(body);
        // A negative age means the clip is not playing, so there is no shake.
        if (age < 0) return 0f;
        // Example: age 25 gives progress 0.5 and strength 0.25. Strength reaches 1 at 50 ticks and
        // stays there.
        float progress = Mth.clamp((age + partialTick) / WINDUP_TICKS, 0f, 1f);
        return progress * progress;
    }

    /** Two incommensurate wave frequencies so the shake never locks into a loop. */
    private static float jitter(float t, float phase) {
        // The weights sum to 1, so the jitter stays within -1..1 and amplitude bounds the offset.
        return 0.6f * Mth.sin(t * 2.7f + phase)
                + 0.4f * Mth.sin(t * 6.1f + phase * 1.7f);
    }

    /** @return a rotation offset for the item arm while the charge clip plays, empty otherwise. */
    private static Optional<AdjustmentModifier.PartModifier> bone(
            String bone, Entity avatar, boolean firstPerson, float partialTick) {
        // Only the item arm.
        if (!"right_item".equals(bone)) return Optional.empty();
        float power = strength(avatar, partialTick);
        if (power <= 0f) return Optional.empty();
        // Time comes from the entity's own tick count, so each avatar shakes independently. The
        // three phases keep the axes out of step.
        float t = avatar.tickCount + partialTick;
        // At full strength the first-person amplitude is 0.9 × 0.55 = 0.495.
        float amplitude = BONE_SHAKE * power
                * (firstPerson ? FIRST_PERSON_SHARE : 1f);
        // No translation is applied, only a rotation offset.
        return Optional.of(new AdjustmentModifier.PartModifier(
                Vec3f.ZERO,
                new Vec3f(
                        amplitude * jitter(t, 0f),
                        amplitude * jitter(t, 2.1f),
                        amplitude * jitter(t, 4.3f))));
    }
}
