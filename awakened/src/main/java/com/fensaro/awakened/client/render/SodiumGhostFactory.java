package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Keeps the optional Sodium classes out of the common client render path.
 */
final class SodiumGhostFactory {

    private SodiumGhostFactory() {}

    /**
     * The Sodium consumer class is referenced only here, so call this only when Sodium is present.
     */
    static GhostVertexConsumer create(VertexConsumer inner, float alpha, float red, float green, float blue) {
        return new SodiumGhostVertexConsumer(inner, alpha, red, green, blue);
    }
}
