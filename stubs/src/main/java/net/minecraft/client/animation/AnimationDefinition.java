package net.minecraft.client.animation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;

/** Stand-in for net.minecraft.client.animation.AnimationDefinition: a clip's length and each bone's channels. */
public record AnimationDefinition(float lengthInSeconds, Map<String, List<AnimationChannel>> boneAnimations) {
    public KeyframeAnimation bake(ModelPart root) { return new KeyframeAnimation(this, root); }

    /**
     * Has no looping step and builds clips with no looping flag, unlike the client's builder.
     */
    public static class Builder {
        private final float length;
        private final Map<String, List<AnimationChannel>> bones = new LinkedHashMap<>();

        private Builder(float length) { this.length = length; }

        public static Builder withLength(float length) { return new Builder(length); }

        public Builder addAnimation(String bone, AnimationChannel channel) {
            bones.computeIfAbsent(bone, b -> new ArrayList<>()).add(channel);
            return this;
        }

        public AnimationDefinition build() { return new AnimationDefinition(length, bones); }
    }
}
