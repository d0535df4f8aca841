/*
 * Fills reusable vectors from HeadAnchor for the given partial tick: a living entity's eye
 * positions relative to the camera, its facing and up directions, and its head scale.
 */
package com.fensaro.awakened.client.render.limitless;

import com.fensaro.awakened.client.render.HeadAnchor;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Snapshot of a living entity's eyes and head orientation, camera-relative.
 */
public final class FrozenGaze {

    public final Vector3f left = new Vector3f();
    public final Vector3f right = new Vector3f();
    public final Vector3f look = new Vector3f();
    public final Vector3f up = new Vector3f();
    /** Four head pixels in world units. */
    public float head;

    private static final float OUT = 0.3f;

    /**
     * Returns false and leaves every field unchanged when the entity is not living, so callers
     * must check the result before reading the fields.
     */
    public boolean of(Entity e, float partialTick, Vec3 cam) {
        if (e instanceof LivingEntity living) {
            HeadAnchor.Head h = HeadAnchor.of(living, partialTick);
            look.set(h.forward());
            up.set(h.up());
            head = 4f * h.px();
            rel(h.eye(-1, 4.3f), cam, left);
            rel(h.eye(1, 4.3f), cam, right);
            return true;
        }
        return false;
    }

    private static void rel(Vec3 p, Vec3 cam, Vector3f out) {
        // The subtraction is done in double before narrowing to float, which keeps precision far
        // from the world origin.
        out.set((float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z));
    }
}
