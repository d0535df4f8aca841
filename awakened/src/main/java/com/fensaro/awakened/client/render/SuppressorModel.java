/*
 * Defines and animates a floating suppressor's mesh: a core with an eye lens, a three-bar ring,
 * and an emitter holding three tilted prongs. createBodyLayer builds the parts on a 64×64 texture.
 * The constructor looks them up by the same child names, so a renamed part must change in both
 * places. setupAnim bobs and tilts the root, aims the core along the head angles, spins the ring,
 * and draws the prongs and emitter in as attack progress rises.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.AwId;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

public class SuppressorModel extends EntityModel<SuppressorRenderState> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(AwId.of("suppressor"), "main");

    /**
     * Multiplier from degrees to radians.
     */
    private static final float DEG = (float) (Math.PI / 180.0);
    /**
     * Base root height; setupAnim bobs the root 1.2 units either side of it.
     */
    private static final float ROOT_Y = 14F;

    private final ModelPart root;
    private final ModelPart core;
    private final ModelPart eyeLens;
    private final ModelPart ring;
    private final ModelPart emitter;
    private final ModelPart prong0, prong1, prong2;

    public SuppressorModel(ModelPart root) {
        super(root);
        this.root = root;
        this.core = root.getChild("core");
        this.eyeLens = core.getChild("eye_lens");
        this.ring = root.getChild("ring");
        this.emitter = root.getChild("emitter");
        this.prong0 = emitter.getChild("prong0");
        this.prong1 = emitter.getChild("prong1");
        this.prong2 = emitter.getChild("prong2");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Two 8×4×8 boxes stacked at Y -4..0 and 0..4 form an 8-unit cube with separate texture
        // regions for each half, offset 2 units on Y.
        PartDefinition core = root.addOrReplaceChild("core", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4F, -4F, -4F, 8F, 4F, 8F)
                .texOffs(0, 16).addBox(-4F, 0F, -4F, 8F, 4F, 8F),
                PartPose.offset(0F, -2F, 0F));

        // The 6×6×1 lens spans Z -4.5..-3.5, standing half a unit proud of the core's Z -4 face;
        // as a child of the core it follows the core's yaw and pitch.
        core.addOrReplaceChild("eye_lens", CubeListBuilder.create()
                .texOffs(0, 32).addBox(-3F, -3F, -4.5F, 6F, 6F, 1F),
                PartPose.offset(0F, 0F, 0F));

        // Three bars at +Z, +X and -X; no bar is placed on the -Z side.
        root.addOrReplaceChild("ring", CubeListBuilder.create()
                .texOffs(28, 0).addBox(-5F, -0.5F, 5F, 10F, 1F, 2F)
                .texOffs(28, 4).addBox(5F, -0.5F, -5F, 2F, 1F, 10F)
                .texOffs(28, 8).addBox(-7F, -0.5F, -5F, 2F, 1F, 10F),
                PartPose.offset(0F, 0F, 0F));

        // The emitter has no cubes of its own and serves only as a shared pivot that the prongs
        // move with.
        PartDefinition emitter = root.addOrReplaceChild("emitter", CubeListBuilder.create(),
                PartPose.offset(0F, 6F, 0F));
        // Each prong is tilted 25° about X and then turned by its yaw, so the three splay 120°
        // apart from the same pivot point.
        addProng(emitter, "prong0", 0F);
        addProng(emitter, "prong1", 120F);
        addProng(emitter, "prong2", 240F);

        return LayerDefinition.create(mesh, 64, 64);
    }

    private static void addProng(PartDefinition emitter, String name, float yawDeg) {
        float yaw = yawDeg * DEG;
        emitter.addOrReplaceChild(name, CubeListBuilder.create()
                .texOffs(44, 0).addBox(-1F, 0F, -1F, 2F, 5F, 2F),
                PartPose.offsetAndRotation(0F, 0F, -2F, 25F * DEG, yaw, 0F));
    }

    @Override
    public void setupAnim(SuppressorRenderState state) {
        super.setupAnim(state);
        float age = state.ageInTicks;
        float sidewaysSpeed = state.sidewaysSpeed;
        float netHeadYaw = state.netHeadYaw;
        float headPitch = state.headPitch;
        float attackProgress = state.attackProgress;

        // Cosine bob with amplitude 1.2 units and a period of 2π / 0.18 ≈ 35 ticks.
        root.y = ROOT_Y + Mth.cos(age * 0.18F) * 1.2F;
        // Sideways speed is used directly as a roll angle in radians, capped at ±0.3 (about 17°).
        root.zRot = Mth.clamp(sidewaysSpeed, -0.3F, 0.3F);

        // Head angles arrive in degrees and are converted so only the core, and with it the lens,
        // turns toward the look direction.
        core.yRot = netHeadYaw * DEG;
        core.xRot = headPitch * DEG;

        // The ring turns 0.12 radians per tick, plus up to 6 extra radians (about 344°) at full
        // attack progress.
        ring.yRot = age * 0.12F + attackProgress * 6F;

        // At full attack progress each prong moves from Z -2 to -3.5 and the emitter's Y offset
        // drops from 6 to 5.
        float pull = attackProgress * 1.5F;
        prong0.z = -2F - pull;
        prong1.z = -2F - pull;
        prong2.z = -2F - pull;
        emitter.y = 6F - attackProgress * 1.0F;
    }
}
