/*
 * Places a ChronoDial behind a body. The radius scales with body width using tunable Lab values,
 * and ownFirstPerson lets callers skip the viewer's own body. drawBehind builds a camera-facing
 * plane, pushes the centre behind the body and passes camera-relative coordinates to
 * ChronoDial.draw. It works without a live entity by deriving the feet from a fallback chest point
 * and height.
 */
package com.fensaro.awakened.client.chrono;

import com.fensaro.awakened.client.render.ChronoDial;
import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Dials drawn upright behind bodies, sized from the body's width and placed at
 * chest height on the side away from the camera.
 */
final class ChronoDials {

    /** Chest height as a fraction of body height. */
    static final float CHEST = 0.65f;

    private ChronoDials() {}

    /** Dial radius per unit of body width, and the smallest radius allowed. */
    static final Lab.Value SCALE = Lab.CLIENT.def("chrono.stasis.dial_scale", 0.55, 0.1, 2.0, 0.01);
    /**
     * Both values are read through getF() on each radius() call, so changes apply on the next
     * draw.
     */
    static final Lab.Value MIN_RADIUS = Lab.CLIENT.def("chrono.stasis.dial_min", 0.45, 0.1, 3.0, 0.05);

    /** Dial radius for a body of the given width. */
    static float radius(float size) {
        // With a scale of 0.55 and a minimum of 0.45, width 0.6 gives 0.33 and is raised to 0.45,
        // while width 2 gives 1.1.
        return Math.max(MIN_RADIUS.getF(), SCALE.getF() * size);
    }

    /** Is this the camera entity, seen in first person? */
    static boolean ownFirstPerson(Minecraft mc, Entity body) {
        return body != null && body == mc.getCameraEntity()
            && mc.options.getCameraType().isFirstPerson();
    }

    /**
     * Draw the dial upright behind the body, at chest height but lifted so it
     * clears the ground.
     */
    static void drawBehind(PoseStack world, MultiBufferSource buffers, Vec3 cam,
                           Entity body, Vec3 fallbackChest, float height,
                           ChronoDial.Face face, float behind, float partialTick) {
        // Without a body, the feet sit below the fallback chest by the chest fraction of the
        // height.
        Vec3 feet = body != null ? body.getPosition(partialTick)
            : fallbackChest.subtract(0, height * CHEST, 0);
        float bodyHeight = body != null ? body.getBbHeight() : height;
        // Without a body, the half-width is taken as 0.3 of the height.
        float halfWidth = body != null ? body.getBbWidth() * 0.5f : height * 0.3f;
        // The face's own radius acts as a floor; the body-derived radius can only enlarge it.
        float radius = Math.max(face.radius(), radius(halfWidth * 2f));
        // A new Face is built only when the radius grew, copying its other fields.
        if (radius != face.radius()) {
            face = new ChronoDial.Face(radius, face.litMask(), face.hands(), face.alpha(), face.spring());
        }
        // Chest height unless that would bring the dial's bottom within 0.05 of the feet: a
        // 1.8-tall body with radius 0.5 centres at 1.17, a 0.5-tall one at 0.55.
        double centreY = Math.max(feet.y + bodyHeight * CHEST, feet.y + radius + 0.05);
        Vec3 chest = new Vec3(feet.x, centreY, feet.z);
        // Upright plane facing the camera; push the centre away from it, behind the body.
        Vector3f[] plane = ChronoDial.upright(chest, cam);
        Vector3f right = plane[0];
        // Only the x and z of this direction are used below, so the push behind the body stays
        // level.
        Vector3f away = new Vector3f(plane[1]).cross(right);
        Vec3 centre = chest.add(away.x * (halfWidth + behind), 0, away.z * (halfWidth + behind));
        // The centre is handed over relative to the camera position.
        Vector3f c = new Vector3f(
            (float) (centre.x - cam.x), (float) (centre.y - cam.y), (float) (centre.z - cam.z));
        ChronoDial.draw(world.last(), buffers, c, right, plane[1], face);
    }

}
