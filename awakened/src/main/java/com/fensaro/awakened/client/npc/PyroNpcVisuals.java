package com.fensaro.awakened.client.npc;

import com.fensaro.awakened.client.PyroClientHeat;
import com.fensaro.awakened.client.PyroHeatPose;
import com.fensaro.awakened.client.render.PyroFlameLayer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/** The pyrokinetic kit's visuals: a heat-driven arm and body posture with a small shake, and
 *  the flame layer, which gets its data stamped into the render state on extraction. */
public final class PyroNpcVisuals implements NpcKitVisuals {
    @Override
    public void underlay(NpcPoseFrame frame, HumanoidModel<?> model) {
        float mood = frame.mood();
        // A mood of zero or below leaves the model untouched.
        if (mood <= 0.0F) {
            return;
        }
        // entityId % 16 gives one of 16 phase offsets, so neighbouring NPCs don't shake in step.
        // For example, id 21 gives 5 * 0.4 = 2.0 rad.
        float phase = (frame.entityId() % 16) * 0.4F;
        float bob = 1.2F * Mth.sin(frame.ageInTicks() * 1.9F + phase) * mood;
        // The arms are mirrored with opposite roll and bob signs. At mood 1 each arm pitches -12
        // and rolls out by 8, plus or minus up to 1.2 of shake.
        NpcPose.add(model.rightArm, -12.0F * mood, 0.0F, 8.0F * mood + bob);
        NpcPose.add(model.leftArm, -12.0F * mood, 0.0F, -8.0F * mood - bob);
        NpcPose.add(model.body, 3.0F * mood, 0.0F, 0.0F);
    }

    /** No posture while using an item or invisible; otherwise the posture weight of the
     *  entity's client-side heat. */
    @Override
    public float moodTarget(LivingEntity entity) {
        if (entity.isUsingItem() || entity.isInvisible()) {
            return 0.0F;
        }
        return PyroHeatPose.postureWeight(PyroClientHeat.heat(entity));
    }

    @Override
    public float moodEase() {
        return 0.1F;
    }

    @Override
    public void addLayers(PoweredNpcRenderer renderer) {
        renderer.addLayer(new PyroFlameLayer<>(renderer));
    }

    @Override
    public void stamp(LivingEntity entity, NpcRenderState state) {
        PyroFlameLayer.stamp(entity, state);
    }
}
