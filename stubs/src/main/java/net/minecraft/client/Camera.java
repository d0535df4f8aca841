package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Stand-in for net.minecraft.client.Camera: a position and a rotation the host sets; axes follow. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf().rotationY((float) Math.PI);

    public void setup(Vec3 position, float xRot, float yRot) {
        this.position = position;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) -Math.toRadians(xRot), 0f);
    }

    public Vec3 position() { return position; }
    public Quaternionf rotation() { return rotation; }
    public Vector3f forwardVector() { return rotation.transform(new Vector3f(0, 0, -1)); }
    public Vector3f upVector() { return rotation.transform(new Vector3f(0, 1, 0)); }
    public Vector3f leftVector() { return rotation.transform(new Vector3f(-1, 0, 0)); }
}
