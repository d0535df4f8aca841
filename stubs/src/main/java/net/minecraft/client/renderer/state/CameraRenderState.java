package net.minecraft.client.renderer.state;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** Stand-in for net.minecraft.client.renderer.state.CameraRenderState: the camera as extracted for a frame. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Quaternionf orientation = new Quaternionf();
}
