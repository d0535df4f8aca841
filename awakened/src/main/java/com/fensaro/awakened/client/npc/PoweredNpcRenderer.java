package com.fensaro.awakened.client.npc;

import com.fensaro.awakened.client.render.ExosavantSuitLayer;
import com.fensaro.awakened.core.npc.NpcKit;
import com.fensaro.awakened.core.npc.PoweredNpc;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Renders a powered NPC with the player model, an armor layer, and whatever layers and pose
 *  changes the kit's {@link NpcKitVisuals} contribute. */
public class PoweredNpcRenderer
        extends HumanoidMobRenderer<PoweredNpc, NpcRenderState, HumanoidModel<NpcRenderState>> {
    /** Closer than this, the nametag shows without the look-at test. */
    private static final double NAME_RANGE = 24D;
    /** Minimum cosine between the view direction and the direction to the NPC (about 5.7°)
     *  to count as looking at it. */
    private static final double LOOK_DOT = 0.995D;

    private final NpcKit kit;
    private final NpcKitVisuals visuals;

    public PoweredNpcRenderer(EntityRendererProvider.Context context, NpcKit kit,
            NpcKitVisuals visuals) {
        // The visuals go into the model so their part transforms apply to the body.
        super(context, new NpcPlayerModel(context.bakeLayer(ModelLayers.PLAYER), visuals), 0.5F);
        this.kit = kit;
        this.visuals = visuals;
        // The armor models are built with the same visuals, so armor follows the body's pose.
        addLayer(new HumanoidArmorLayer<>(this,
                ArmorModelSet.bake(ModelLayers.PLAYER_ARMOR, context.getModelSet(),
                        part -> new NpcPlayerModel(part, visuals)),
                context.getEquipmentRenderer()));
        // Kit layers are added after the armor layer, so they draw after it.
        visuals.addLayers(this);
    }

    /** The nametag shows when the NPC is the crosshair target, or when it is in line of sight
     *  and either close or looked at directly. */
    private boolean nameInSight(PoweredNpc npc, double distanceSq) {
        LocalPlayer viewer = Minecraft.getInstance().player;
        // The crosshair target always shows its tag, with no line-of-sight test. With no local
        // player, no tag shows.
        if (viewer == null || npc == this.entityRenderDispatcher.crosshairPickEntity) {
            return viewer != null;
        }
        // Within 24 blocks (distanceSq under 576), line of sight alone decides.
        if (distanceSq < NAME_RANGE * NAME_RANGE) {
            return viewer.hasLineOfSight(npc);
        }
        Vec3 toward = npc.getBoundingBox().getCenter().subtract(viewer.getEyePosition());
        double length = toward.length();
        // Dividing the dot product by the length gives the cosine of the angle. The 0.001 guard
        // avoids dividing by near zero when the eye sits at the box center. The ray-cast
        // line-of-sight test runs last, only once the cheap angle test passes.
        return length >= 0.001D
                && viewer.getViewVector(1.0F).dot(toward) / length >= LOOK_DOT
                && viewer.hasLineOfSight(npc);
    }

    @Override
    protected boolean shouldShowName(PoweredNpc npc, double distanceSq) {
        // The superclass checks run first, so the sight test can only hide tags, never add them.
        return super.shouldShowName(npc, distanceSq) && nameInSight(npc, distanceSq);
    }

    @Override
    public NpcRenderState createRenderState() {
        return new NpcRenderState();
    }

    @Override
    public void extractRenderState(PoweredNpc npc, NpcRenderState state, float partialTick) {
        super.extractRenderState(npc, state, partialTick);
        // Computed once per entity per frame, before any layer submits.
        state.pose = NpcPose.frame(npc, visuals, partialTick);
        // Layers read the entity's id from render data instead of the entity itself.
        state.setRenderData(ExosavantSuitLayer.ENTITY_ID, npc.getId());
        // This runs after the pose and entity id are set, as the last step of extraction.
        visuals.stamp(npc, state);
    }

    @Override
    public Identifier getTextureLocation(NpcRenderState state) {
        return kit.skin();
    }

    @Override
    protected void setupRotations(NpcRenderState state, PoseStack poseStack, float bodyRot,
            float scale) {
        super.setupRotations(state, poseStack, bodyRot, scale);
        // The root pose is applied after the vanilla body rotation, so it acts in the rotated
        // frame.
        NpcPose.applyRoot(poseStack, state.pose);
    }
}
