/*
 * Draws a FLICKER effect as a crack that grows, holds and fades at its start position, plus a line
 * from there to the body's chest. While the effect runs, the line follows the live entity. tick()
 * fixes e.arrival once the effect has ended, and from then on draw() fades the line over CUT_FADE
 * ticks. tailTicks tells the caller how long past the end to keep drawing, covering whichever of
 * the crack and the line finishes later.
 */
package com.fensaro.awakened.client.chrono;

import com.fensaro.awakened.client.render.ChronoGlass;
import com.fensaro.awakened.client.render.CrackWeb;
import com.fensaro.awakened.content.chronokinetic.ChronoFx;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.net.ChronoFxPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Flicker effect: a planar crack at the departure point plus a cut line to the
 * body's arrival chest, which fades after the effect ends.
 */
public final class ChronoFlicker {

    private ChronoFlicker() {}

    /** Planar crack size. */
    static final Lab.Value SIZE = Lab.CLIENT.def("chrono.flicker.size", 0.55, 0.05, 2.0, 0.01);
    /** Ticks for the crack to grow. */
    static final Lab.Value GROW = Lab.CLIENT.def("chrono.flicker.grow", 2.0, 0.5, 20.0, 0.5);
    /** Ticks the crack holds at full strength. */
    static final Lab.Value HOLD = Lab.CLIENT.def("chrono.flicker.hold", 3.0, 0.0, 20.0, 0.5);
    /** Ticks for the crack to fade out. */
    static final Lab.Value FADE = Lab.CLIENT.def("chrono.flicker.fade", 3.0, 0.5, 20.0, 0.5);
    /** Ticks for the cut to fade after the effect ends. */
    static final Lab.Value CUT_FADE = Lab.CLIENT.def("chrono.flicker.cut_fade", 6.0, 0.5, 30.0, 0.5);
    /** Cut line width. */
    static final Lab.Value CUT_WIDTH = Lab.CLIENT.def("chrono.flicker.cut_width", 0.025, 0.002, 0.1, 0.001);

    /** Calling this loads the class, which defines its Lab keys. */
    static void preloadLabKeys() {}

    /** Ticks the effect keeps drawing after it ends. */
    static int tailTicks(ChronoFxClient.Effect e) {
        // Crack time left after the effect's own duration: grow 2, hold 3 and fade 3 with a
        // duration of 5 leave 3, which loses to a cut fade of 6, so the tail is 6 ticks.
        float crack = GROW.getF() + HOLD.getF() + FADE.getF() - e.duration;
        return Mth.ceil(Math.max(crack, CUT_FADE.getF()));
    }

    /** The arrival chest is resolved once the effect ends, then held for the tail. */
    static void tick(ClientLevel level) {
        for (ChronoFxClient.Effect e : ChronoFxClient.effects(ChronoFxPayload.Kind.FLICKER)) {
            // Resolved once, on the first tick after the effect has ended; later ticks keep the
            // fixed point.
            if (e.arrival != null || !e.ended()) continue;
            Entity body = level.getEntity(e.entityId);
            // A vanished entity falls back to the departure position, which draws a zero-length
            // cut.
            e.arrival = body != null ? ChronoFx.chest(body, body.getPosition(0)) : e.pos;
        }
    }

    /** Draw the planar crack at the effect position, then the cut to the arrival chest. */
    static void draw(PoseStack.Pose pose, VertexConsumer vc, ChronoGlass.Layer layer,
                     ChronoFxClient.Effect e, ClientLevel level, Vec3 cam, float partialTick) {
        float age = e.age(partialTick);

        // Crack: grow, hold, fade.
        Vec3 from = e.pos.subtract(cam);
        // Grow and fade are floored at 0.5 ticks so the divisions below stay finite.
        float grow = Math.max(0.5f, GROW.getF());
        float fadeFrom = grow + HOLD.getF();
        float growth = Mth.clamp(age / grow, 0f, 1f);
        // Alpha stays 1 until grow plus hold, then drops to 0 over the fade: with 2, 3 and 3, age
        // 6.5 gives 0.5.
        float alpha = 1f - Mth.clamp((age - fadeFrom) / Math.max(0.5f, FADE.getF()), 0f, 1f);
        // The first point sets the crack direction; with no points it defaults to +Z.
        Vec3 dir = !e.points.isEmpty() ? e.points.get(0) : new Vec3(0, 0, 1);
        // The ray count depends only on the seed, so an effect keeps the same shape every frame.
        int rays = 5 + (int) (CrackWeb.hash01(e.seed ^ 0x5f1c) * 2.999f);
        ChronoGlass.planarCrack(pose, vc, layer, from, dir, SIZE.getF(), rays,
            e.seed, growth, alpha);

        // Cut: follows the live entity until the arrival is fixed, then fades.
        // A missing entity before that skips the cut only.
        Vec3 to = e.arrival;
        float cutAlpha = 1f;
        if (to == null) {
            Entity body = level.getEntity(e.entityId);
            if (body == null) return;
            to = ChronoFx.chest(body, body.getPosition(partialTick));
        } else {
            // Fades over CUT_FADE ticks counted from the end: 3 ticks into a 6-tick fade the cut
            // is at half alpha.
            cutAlpha = 1f - Mth.clamp(e.sinceEnd(partialTick) / Math.max(0.5f, CUT_FADE.getF()), 0f, 1f);
        }
        ChronoGlass.cut(pose, vc, layer, from, to.subtract(cam),
            CUT_WIDTH.getF(), cutAlpha);
    }


}
