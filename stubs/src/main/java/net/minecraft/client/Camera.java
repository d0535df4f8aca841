package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Stand-in for net.minecraft.client.Camera: set up each frame at the camera entity's eyes, looking along its yaw and pitch (first person); axes follow. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf().rotationY((float) Math.PI);
    private float yRot, xRot;
    private Entity entity;

    /** Places the camera at the entity's eyes, facing where it looks. */
    public void setup(Entity camera, float partialTick) {
        entity = camera;
        position = camera.getEyePosition(partialTick);
        setRotation(camera.getViewYRot(partialTick), camera.getViewXRot(partialTick), 0f);
    }

    public void setRotation(float yRot, float xRot, float roll) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) -Math.toRadians(xRot), (float) -Math.toRadians(roll));
    }

    public Entity entity() { return entity; }
    public Vec3 position() { return position; }
    public float yRot() { return yRot; }
    public float xRot() { return xRot; }
    public Quaternionf rotation() { return rotation; }
    public Vector3f forwardVector() { return rotation.transform(new Vector3f(0, 0, -1)); }
    public Vector3f upVector() { return rotation.transform(new Vector3f(0, 1, 0)); }
    public Vector3f leftVector() { return rotation.transform(new Vector3f(-1, 0, 0)); }
}
