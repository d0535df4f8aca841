package com.fensaro.awakened.client.npc;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Per-kit NPC visuals hooked into the renderer's phases. {@link #NONE} (the default) adds
 * nothing and draws a plain humanoid.
 */
public interface NpcKitVisuals {
    /** No visuals. */
    NpcKitVisuals NONE = new NpcKitVisuals() {
    };

    /** Called with the frame's pose before the part rotations are applied to the model. */
    default void underlay(NpcPoseFrame frame, HumanoidModel<?> model) {
    }

    /** The mood level the entity's state eases toward. */
    default float moodTarget(LivingEntity entity) {
        // Zero means the mood settles at 0 unless a kit overrides this.
        return 0f;
    }

    /** Per-tick ease rate toward the mood target. */
    default float moodEase() {
        // A rate of 1 makes mood land on the target in a single tick.
        return 1f;
    }

    /** Adds extra render layers to the renderer. */
    default void addLayers(PoweredNpcRenderer renderer) {
    }

    /** Copies per-entity visual state onto the per-frame render state. */
    default void stamp(LivingEntity entity, NpcRenderState state) {
    }
}
