package com.fensaro.awakened.client.npc;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

/**
 * The render state for {@link PoweredNpcRenderer}: the humanoid state plus the per-frame
 * {@link NpcPoseFrame} the pose pass resolved.
 */
public class NpcRenderState extends HumanoidRenderState {
    /** The resolved pose frame for this frame. */
    public NpcPoseFrame pose;
}
