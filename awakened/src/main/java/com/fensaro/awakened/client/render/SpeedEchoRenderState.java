package com.fensaro.awakened.client.render;

import java.util.UUID;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.phys.Vec3;

/** Render state for a speed echo ghost. */
public final class SpeedEchoRenderState extends EntityRenderState {
    public UUID playerId = new UUID(0L, 0L);   // skin source
    public float yawDeg;                       // body yaw
    /**
     * The walk pose is captured at spawn and held for the echo's whole life.
     */
    public float limbPhase;                    // frozen walk-swing phase
    public float limbAmount;                   // frozen walk-swing amount
    public Vec3 velocity = Vec3.ZERO;          // owner momentum — the streak axis
    public int gear;                           // per-echo intensity at spawn
    public int colorId;                        // DyeColor id — ghost tint
    /**
     * Lifetime in ticks, compared against ageInTicks. A value of 0 or less makes the echo count as
     * fully faded.
     */
    public float lifetime = 12.0F;
    public int light;                          // LevelRenderer.getLightColor at the echo's block
}
