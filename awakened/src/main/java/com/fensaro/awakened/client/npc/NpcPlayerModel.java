package com.fensaro.awakened.client.npc;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

/**
 * The humanoid model a powered NPC (and its armor) is drawn with: the vanilla pose first, then the frame's
 * {@link NpcPose} — kit underlay, clip and modifier rotations and blends — on top.
 */
public class NpcPlayerModel extends HumanoidModel<NpcRenderState> {

    private final NpcKitVisuals visuals;

    public NpcPlayerModel(ModelPart root, NpcKitVisuals visuals) {
        super(root);
        this.visuals = visuals;
    }

    @Override
    public void setupAnim(NpcRenderState state) {
        super.setupAnim(state);
        // The pose is resolved once per frame in extraction; without one the vanilla pose stands.
        if (state.pose != null) NpcPose.apply(state.pose, this, visuals);
    }
}
