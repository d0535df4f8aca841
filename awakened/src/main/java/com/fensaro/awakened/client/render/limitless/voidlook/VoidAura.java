/*
 * Draws one additive sphere in the LIGHT layer per call, centred at 55% of the body's height. Its
 * alpha grows toward the silhouette and is scaled by a caller-supplied strength.
 */
package com.fensaro.awakened.client.render.limitless.voidlook;

import com.fensaro.awakened.client.render.FxLayer;
import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.LimitlessMesh;
import com.fensaro.awakened.core.Lab;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A faint additive sphere around a body, densest at its rim. Skipped for the
 * camera's own body in first person.
 */
public final class VoidAura {

    private static final String K = "limitless.void.aura.";
    private static final Lab.Value ALPHA = Lab.CLIENT.def(K + "alpha", 0.32, 0.0, 1.0, 0.01);
    private static final Lab.Value SIZE = Lab.CLIENT.def(K + "size", 0.95, 0.3, 2.0, 0.05);

    private VoidAura() {
    }

    /**
     * @param k the strength for this body this frame; zero or less draws
     *          nothing
     */
    public static void draw(LimitlessFrame f, Entity body, float k) {
        if (k <= 0 || (body == f.mc.getCameraEntity()
                && f.mc.options.getCameraType().isFirstPerson())) {
            return;
        }
        Vec3 at = body.getPosition(f.partialTick).add(0, body.getBbHeight() * 0.55, 0);
        Vector3f c = f.rel(at);
        // Radius is half the bounding-box height times SIZE, so a body 1.8 tall at SIZE 0.95 gets
        // 0.855.
        float r = body.getBbHeight() * 0.5f * SIZE.getF();
        float a = ALPHA.getF() * k;
        LimitlessMesh light = f.begin(FxLayer.LIGHT);
        light.sphere(c, r, 14, 28, (n, facing) -> {
            // rim-dense so the sphere reads as a surface with depth
            float e = 1.0f - Math.max(0.0f, facing);
            // e is 1 - facing, clamped, then cubed for the alpha: facing 1 gives 0, facing 0.5
            // gives 0.125, and facing 0 or less gives the full a.
            return LimitlessMesh.rgba(0x6FA8FF, a * e * e * e);
        });
        f.end(FxLayer.LIGHT);
    }
}
