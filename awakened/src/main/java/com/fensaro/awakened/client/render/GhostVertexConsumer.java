package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Forwards vertices to {@code inner} with each colour scaled by the ghost's tint and alpha, so a block model
 * draws as a translucent tinted ghost.
 */
class GhostVertexConsumer implements VertexConsumer {

    final VertexConsumer inner;
    /** Channel multipliers, 0..1 (values above 1 clamp at full). */
    final float alpha, red, green, blue;

    GhostVertexConsumer(VertexConsumer inner, float alpha, float red, float green, float blue) {
        this.inner = inner;
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        inner.addVertex(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        inner.setColor(channel(r, red), channel(g, green), channel(b, blue), channel(a, alpha));
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        inner.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        inner.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        inner.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        inner.setNormal(x, y, z);
        return this;
    }

    private static int channel(int value, float factor) {
        return Math.min(255, Math.max(0, (int) (value * factor)));
    }
}
