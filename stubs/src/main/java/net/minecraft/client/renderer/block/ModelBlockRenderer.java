package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.block.model.BlockStateModel;

/** Stand-in for net.minecraft.client.renderer.block.ModelBlockRenderer: drawing a block model is a no-op. */
public class ModelBlockRenderer {
    public static void renderModel(PoseStack.Pose pose, VertexConsumer vc, BlockStateModel model,
            float r, float g, float b, int light, int overlay) {
    }
}
