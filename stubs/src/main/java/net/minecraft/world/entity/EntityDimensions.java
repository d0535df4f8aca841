/*
 * Unlike the host's record, these sizes carry no attachment points for riders or name tags.
 */
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Stand-in for net.minecraft.world.entity.EntityDimensions, the host's entity size: width, height and eye height. */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    public static EntityDimensions scalable(float w, float h) { return new EntityDimensions(w, h, h * 0.85f, false); }
    public static EntityDimensions fixed(float w, float h) { return new EntityDimensions(w, h, h * 0.85f, true); }
    public EntityDimensions scale(float f) { return scale(f, f); }
    public EntityDimensions scale(float fw, float fh) {
        return fixed || fw == 1f && fh == 1f ? this : new EntityDimensions(width * fw, height * fh, eyeHeight * fh, false);
    }
    public AABB makeBoundingBox(Vec3 p) { return new AABB(p.x - width / 2, p.y, p.z - width / 2, p.x + width / 2, p.y + height, p.z + width / 2); }
    public EntityDimensions withEyeHeight(float eye) { return new EntityDimensions(width, height, eye, fixed); }
}
