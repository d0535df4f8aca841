package net.minecraft.client.animation;

import net.minecraft.client.model.geom.ModelPart;

/** Stand-in for net.minecraft.client.animation.KeyframeAnimation: a clip baked against a model tree; applying it poses nothing. */
public class KeyframeAnimation {
    public final AnimationDefinition definition;
    public final ModelPart root;

    public KeyframeAnimation(AnimationDefinition definition, ModelPart root) {
        this.definition = definition;
        this.root = root;
    }

    public void apply(long elapsedMillis, float scale) {}
}
