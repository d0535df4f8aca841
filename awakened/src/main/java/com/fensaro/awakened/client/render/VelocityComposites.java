/*
 * Binds each of the eight velocity effect kinds to its drawer's draw method through
 * VfxComposites.register, one call per kind.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.vfx.VfxEntity;

public final class VelocityComposites {
    private VelocityComposites() {}

    /**
     * Each method reference must fit the signature VfxComposites expects, as
     * VelocityGearBurstDrawer.draw does with its pose stack, sink, render state and life fraction.
     */
    public static void register() {
        VfxComposites.register(VfxEntity.Kind.VELOCITY_SONIC_CRACK, VelocitySonicCrackDrawer::draw);
        VfxComposites.register(VfxEntity.Kind.VELOCITY_GEAR_BURST, VelocityGearBurstDrawer::draw);
        VfxComposites.register(VfxEntity.Kind.VELOCITY_BOLT, VelocityBoltDrawer::draw);
        VfxComposites.register(VfxEntity.Kind.VELOCITY_TIME_FIELD, VelocityTimeFieldDrawer::draw);
        VfxComposites.register(VfxEntity.Kind.VELOCITY_BOLT_IMPACT, VelocityBoltImpactDrawer::draw);
        VfxComposites.register(VfxEntity.Kind.VELOCITY_SONIC_BOOM, VelocitySonicBoomDrawer::draw);
        VfxComposites.register(VfxEntity.Kind.VELOCITY_TIME_RING, VelocityTimeRingDrawer::draw);
        VfxComposites.register(VfxEntity.Kind.VELOCITY_WORMHOLE, VelocityWormholeDrawer::draw);
    }
}
