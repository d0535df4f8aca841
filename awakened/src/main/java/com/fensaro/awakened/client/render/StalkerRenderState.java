/*
 * Living-entity render state plus the stalker's interpolated attack swing progress.
 */
package com.fensaro.awakened.client.render;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class StalkerRenderState extends LivingEntityRenderState {
    public float attackProgress;
}
