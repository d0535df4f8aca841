/*
 * Holds the Sentinel values read by SentinelModel and SentinelGlowLayer. escalation defaults to 1,
 * where the glow's (escalation - 1) term adds nothing.
 */
package com.fensaro.awakened.client.render;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class SentinelRenderState extends LivingEntityRenderState {
    public byte action;
    public float actionProgress;
    public byte escalation = (byte) 1;
    public int absorbedMask;
    public boolean staggered;
    public boolean shielded;
    public boolean hovering;
}
