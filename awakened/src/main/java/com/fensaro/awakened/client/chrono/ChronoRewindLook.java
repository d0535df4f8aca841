/*
 * Draws the rewind arrival for every live REWIND effect that ChronoFxClient reports. For each
 * frame, draw takes the effect's age and winds the thread from sharp to gone, first over a hold
 * and then over a wind-up. Once the effect's duration has passed, it shows a spinning dial behind
 * the body, built by flash. The timing helpers scale the hold and wind-up to the effect's own
 * glide length when one is given. Every tuning value is a Lab client value read on each call, so
 * changes take effect in the next frame.
 */
package com.fensaro.awakened.client.chrono;

import com.fensaro.awakened.client.render.ChronoDial;
import com.fensaro.awakened.client.render.ChronoThread;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.net.ChronoFxPayload;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Tuning and drawing for the rewind arrival: the thread winding up, then the dial flashing behind the body. */
public final class ChronoRewindLook {
    static final Lab.Value THREAD_HOLD = Lab.CLIENT.def("chrono.rewind.thread_hold", 4.0, 0.0, 20.0, 1.0);
    static final Lab.Value WIND_UP = Lab.CLIENT.def("chrono.rewind.wind_up", 10.0, 1.0, 40.0, 1.0);
    static final Lab.Value LIFT = Lab.CLIENT.def("chrono.rewind.thread_lift", 0.5, 0.0, 1.2, 0.01);

    static final Lab.Value DIAL_TICKS = Lab.CLIENT.def("chrono.rewind.dial_ticks", 12.0, 1.0, 40.0, 1.0);
    static final Lab.Value DIAL_TURNS = Lab.CLIENT.def("chrono.rewind.dial_turns", 1.5, 0.0, 6.0, 0.05);

    static final Lab.Value DEVELOP = Lab.CLIENT.def("chrono.rewind.develop", 12.0, 1.0, 40.0, 1.0);
    static final Lab.Value DIAL_BEHIND = Lab.CLIENT.def("chrono.rewind.dial_behind", 0.1, 0.0, 2.0, 0.01);

    private static final float MINUTE_HAND = 0.75F;
    private static final float HOUR_HAND = 0.45F;

    private ChronoRewindLook() {}

    /** Registers up front so the lab list covers every rewind key. */
    static void preloadLabKeys() {
        ChronoThread.preloadLabKeys();
        ChronoDial.preloadLabKeys();
    }

    /**
     * Ticks the effect is kept past its end. This is the longer of the unscaled hold plus wind-up
     * and the dial flash, plus one tick. With the defaults it is max(4 + 10, 12) + 1 = 15.
     */
    static int tailTicks() {
        return Math.max(THREAD_HOLD.getI() + WIND_UP.getI(), DIAL_TICKS.getI()) + 1;
    }

    static int developTicks() {
        return DEVELOP.getI();
    }

    /** How long a glide's core rests sharp, capped at half the glide. */
    static float holdTicks(int glide) {
        // A negative hold clamps to 0. A glide of 0 or less leaves the hold uncapped. Example:
        // hold 4 with glide 6 gives min(4, 3) = 3.
        float hold = Math.max(0F, THREAD_HOLD.getF());
        return glide > 0 ? Math.min(hold, glide * 0.5F) : hold;
    }

    /** How long a glide's core takes to wind up once the hold is spent. */
    static float windUpTicks(int glide) {
        // With a glide, the wind-up fills what the hold leaves, so the thread ends at the glide's
        // end: glide 6 gives 6 - 3 = 3. Both paths floor at 1, so the divisor in draw is never
        // zero.
        return glide > 0 ? Math.max(1F, glide - holdTicks(glide)) : Math.max(1F, WIND_UP.getF());
    }

    static void draw(PoseStack world, MultiBufferSource buffers, Vec3 cam, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        for (ChronoFxClient.Effect e : ChronoFxClient.effects(ChronoFxPayload.Kind.REWIND)) {
            float age = e.age(partialTick);

            // wind stays 0 through the hold and reaches 1 at hold plus wind-up. From then on the
            // thread is no longer drawn.
            float wind = Mth.clamp((age - holdTicks(e.duration)) / windUpTicks(e.duration), 0F, 1F);
            if (wind < 1F) {
                // Smoothstep easing, 3w² - 2w³. For example, w = 0.25 gives 0.15625 and w = 0.5
                // gives 0.5.
                float eased = wind * wind * (3F - 2F * wind);
                ChronoThread.draw(world.last(), buffers, e.points, cam, e.radius * LIFT.getF(), eased, 1F);
            }

            // body is null when there is no level or the entity id is not loaded. It is passed on
            // in that state.
            Entity body = mc.level == null ? null : mc.level.getEntity(e.entityId);
            ChronoDial.Face face = flash(e, age);
            if (face == null || ChronoDials.ownFirstPerson(mc, body)) {
                continue;
            }
            // The dial centres at 0.65 of the effect radius above the stored effect position.
            Vec3 chest = e.pos.add(0, e.radius * 0.65F, 0);
            Entity at = age >= e.duration ? body : null;
            ChronoDials.drawBehind(world, buffers, cam, at, chest, e.radius, face, DIAL_BEHIND.getF(), partialTick);
        }
    }

    static ChronoDial.Face flash(ChronoFxClient.Effect e, float age) {
        // t runs from 0 to 1 over DIAL_TICKS, starting when age reaches the duration. Outside that
        // window no face is returned and no dial is drawn.
        float t = (age - e.duration) / Math.max(1F, DIAL_TICKS.getF());
        if (t < 0F || t >= 1F) {
            return null;
        }
        // Ease-out spin. At t = 0.5, three quarters of the turns are already done.
        float spin = 1F - (1F - t) * (1F - t);
        // The hour hand turns at one twelfth of the minute angle. With 1.5 turns the minute hand
        // ends at -3π and the hour hand at -π/4.
        float minute = -spin * DIAL_TURNS.getF() * (Mth.TWO_PI);
        ChronoDial.Hand[] hands = {
            new ChronoDial.Hand(minute, MINUTE_HAND),
            new ChronoDial.Hand(minute / 12F, HOUR_HAND)
        };
        // Alpha rises to full by t = 1/6 and then fades with 1 - t. For example, t = 0.1 gives 0.9
        // × 0.6 = 0.54.
        float alpha = (1F - t) * Mth.clamp(t * 6F, 0F, 1F);
        return new ChronoDial.Face(ChronoDials.radius(e.radius), 0xFFF, hands, alpha, 0F);
    }
}
