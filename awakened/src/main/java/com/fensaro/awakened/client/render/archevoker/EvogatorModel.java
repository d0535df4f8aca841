package com.fensaro.awakened.client.render.archevoker;

import com.fensaro.awakened.core.AwId;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;

/**
 * The Evogator: a low, long beast with fang-lined jaws, a swaying tail and four sprawled legs. Its jaws gape
 * and snap shut over a bite.
 */
public class EvogatorModel extends EntityModel<EvogatorModel.State> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(AwId.of("evogator"), "main");

    private static final float DEG = (float) (Math.PI / 180.0);

    /** What the pose reads beyond the shared mob state: the bite's swing progress. */
    public static class State extends LivingEntityRenderState {
        public float attackProgress;
    }

    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart tail;
    private final ModelPart[] legs = new ModelPart[4];

    public EvogatorModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.jaw = head.getChild("jaw");
        this.tail = root.getChild("tail");
        for (int i = 0; i < legs.length; i++) legs[i] = root.getChild("leg" + i);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-6F, -4F, -9F, 12F, 8F, 18F), PartPose.offset(0F, 16F, 0F));
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 26).addBox(-4F, -3F, -12F, 8F, 4F, 12F), PartPose.offset(0F, 15F, -9F));
        head.addOrReplaceChild("jaw", CubeListBuilder.create()
                .texOffs(40, 26).addBox(-4F, 0F, -12F, 8F, 2F, 12F), PartPose.offset(0F, 1F, 0F));
        root.addOrReplaceChild("tail", CubeListBuilder.create()
                .texOffs(0, 42).addBox(-2.5F, -2F, 0F, 5F, 4F, 14F), PartPose.offset(0F, 16F, 9F));
        // Legs 0..3: front right, front left, back right, back left.
        for (int i = 0; i < 4; i++) {
            float side = (i % 2 == 0) ? -1F : 1F;
            root.addOrReplaceChild("leg" + i, CubeListBuilder.create()
                    .texOffs(48, 0).addBox(-1.5F, 0F, -1.5F, 3F, 5F, 3F),
                    PartPose.offset(side * 6.5F, 19F, i < 2 ? -6F : 6F));
        }
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(State state) {
        super.setupAnim(state);
        head.yRot = state.yRot * DEG * 0.5F;
        head.xRot = state.xRot * DEG * 0.5F;
        float speed = Math.min(state.walkAnimationSpeed, 1F);
        float step = Mth.cos(state.walkAnimationPos * 0.8F) * speed;
        // Diagonal pairs step together; the tail sways with the gait and idles slowly.
        legs[0].xRot = legs[3].xRot = step;
        legs[1].xRot = legs[2].xRot = -step;
        tail.yRot = 0.5F * step + 0.1F * Mth.sin(state.ageInTicks * 0.1F);

        // The bite: the jaw drops open for the first part of the swing and snaps shut.
        float a = state.attackProgress;
        float gape = a <= 0F ? 0F : a < 0.4F ? a / 0.4F : 1F - (a - 0.4F) / 0.6F;
        jaw.xRot = 0.9F * Math.max(0F, gape);
        head.xRot -= 0.3F * Math.max(0F, gape);
    }
}
