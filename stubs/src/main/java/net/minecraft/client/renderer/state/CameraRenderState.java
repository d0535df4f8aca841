package net.minecraft.client.renderer.state;

/** Stand-in for net.minecraft.client.renderer.state.CameraRenderState, the host's class of that name: only what the mod calls. */
public class CameraRenderState {
}
