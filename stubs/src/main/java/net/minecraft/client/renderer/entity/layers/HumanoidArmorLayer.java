package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

/** Stand-in for net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer: the worn-armour pass; draws nothing here. */
public class HumanoidArmorLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>, A extends HumanoidModel<S>>
        extends RenderLayer<S, M> {
    public HumanoidArmorLayer(RenderLayerParent<S, M> parent, ArmorModelSet<A> models, EquipmentLayerRenderer equipment) {
        super(parent);
    }

    /**
     * Draws nothing here; Minecraft renders each worn armour piece on its slot.
     */
    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, S state, float yRot, float xRot) {
    }
}
