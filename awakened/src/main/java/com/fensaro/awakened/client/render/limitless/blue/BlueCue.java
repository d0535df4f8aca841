/*
 * Describes a blue effect's orb position and seed, its release tick (40 unless overridden) and its
 * ending (FADE unless overridden).
 */
package com.fensaro.awakened.client.render.limitless.blue;

import com.fensaro.awakened.content.limitless.blue.BlueEnd;

import net.minecraft.world.phys.Vec3;

public interface BlueCue {

    Vec3 orb();

    long seed();

    default float release() {
        return 40f;
    }

    default BlueEnd ending() {
        return BlueEnd.FADE;
    }
}
