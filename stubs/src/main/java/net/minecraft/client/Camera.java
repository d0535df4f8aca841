package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Stand-in for net.minecraft.client.Camera: the host moves no camera, so it stays at the origin facing yaw 0, pitch 0; axes follow. */
public class Camera {
    private final Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf().rotationY((float) Math.PI);

    public Vec3 position() { return position; }
    public Quaternionf rotation() { return rotation; }
    public Vector3f forwardVector() { return rotation.transform(new Vector3f(0, 0, -1)); }
    public Vector3f upVector() { return rotation.transform(new Vector3f(0, 1, 0)); }
    public Vector3f leftVector() { return rotation.transform(new Vector3f(-1, 0, 0)); }
}
