package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;

/** Stand-in for net.minecraft.client.model.Model: a posed part tree; drawing it is a no-op. */
public abstract class Model<S> {
    protected final ModelPart root;

    protected Model(ModelPart root) {
        this.root = root;
    }

    public final ModelPart root() {
        return root;
    }

    public void setupAnim(S state) {
        root.getAllParts().forEach(ModelPart::resetPose);
    }

    /**
     * Draws nothing, where the game renders each visible cube.
     */
    public final void renderToBuffer(PoseStack ps, VertexConsumer vc, int light, int overlay, int color) {
    }

    public final void renderToBuffer(PoseStack ps, VertexConsumer vc, int light, int overlay) {
    }
}
