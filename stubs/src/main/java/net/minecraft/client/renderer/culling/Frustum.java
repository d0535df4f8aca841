package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** Stand-in for net.minecraft.client.renderer.culling.Frustum: without a camera everything counts as visible. */
public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
