package net.minecraft.client.renderer.state;

/** Stand-in for net.minecraft.client.renderer.state.LevelRenderState: the level as extracted for a frame. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
