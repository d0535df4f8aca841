package net.minecraft.client.renderer;

/** Stand-in for net.minecraft.client.renderer.RenderBuffers: the frame's shared buffer sources. */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
