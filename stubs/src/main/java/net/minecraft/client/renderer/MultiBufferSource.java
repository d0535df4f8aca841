package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Stand-in for net.minecraft.client.renderer.MultiBufferSource: hands out a vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Batches by render type; every buffer is a chainable no-op and flushing draws nothing. */
    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer NO_OP = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                return this;
            }

            @Override
            public VertexConsumer setColor(int r, int g, int b, int a) {
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        };

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Every render type gets the same no-op consumer, while the real source gives each
            // type its own buffer, drawn on endBatch.
            return NO_OP;
        }

        public void endBatch() {
        }

        public void endBatch(RenderType type) {
        }
    }
}
