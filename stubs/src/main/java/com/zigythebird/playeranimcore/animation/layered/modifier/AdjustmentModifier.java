package com.zigythebird.playeranimcore.animation.layered.modifier;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.math.Vec3f;
import java.util.Optional;
import java.util.function.Function;

/** Stand-in for com.zigythebird.playeranimcore.animation.layered.modifier.AdjustmentModifier: adds per-bone rotation and offset on top of the layers below. */
public class AdjustmentModifier implements IAnimation {
    private final Function<String, Optional<PartModifier>> source;
    public boolean enabled = true;

    public AdjustmentModifier(Function<String, Optional<PartModifier>> source) {
        this.source = source;
    }

    @Override
    public boolean isActive() {
        return enabled;
    }

    @Override
    public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
        source.apply(bone.getName()).ifPresent(m -> {
            bone.addRot(m.rotation.x(), m.rotation.y(), m.rotation.z());
            bone.addPos(m.offset.x(), m.offset.y(), m.offset.z());
        });
        return bone;
    }

    public record PartModifier(Vec3f rotation, Vec3f offset) {
    }
}
