package com.fensaro.awakened.client.render;

import java.util.UUID;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

/**
 * The frame snapshot for the afterimage: the owner uuid (to fetch the skin), the frozen yaw, the total
 * lifetime for the fade, and the sampled light at the entity's block.
 */
public final class AfterimageRenderState extends EntityRenderState {
   /**
    * Placeholder until extractRenderState copies the entity's owner uuid in.
    */
   public UUID playerId = new UUID(0L, 0L);
   /** The frozen caster's body yaw in degrees. */
   public float yawDeg;
   /** Total duration in ticks, for the fade ratio in {@link AfterimageRenderer}. */
   public float lifetime = 14.0F;
   /** Packed light sampled at the entity's block position. */
   public int light;
}
