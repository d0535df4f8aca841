/*
 * Adjusts the FOV modifier for the local player only while their Purple cast is pulling. A live
 * cast gives a negative push that narrows the view. After release (state 2), a positive push
 * decays to nothing over KICK_TICKS. The push is scaled and multiplied into the event's existing
 * modifier rather than replacing it.
 */
package com.fensaro.awakened.client.limitless;

import com.fensaro.awakened.client.render.limitless.Ease;
import com.fensaro.awakened.client.render.limitless.LimitlessComfort;
import com.fensaro.awakened.content.limitless.LimitlessCast;
import com.fensaro.awakened.content.limitless.purple.PurpleCast;
import com.fensaro.awakened.core.Lab;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

/**
 * The local player's FOV during a Purple pull: the view narrows while pulling in, and widens in a short kick after release, scaled by the sphere's size.
 * <p>
 * Scaled by both Minecraft's FOV-effect slider and the client's distortion comfort setting, so either one at zero turns it off.
 */
final class PurpleFov {

    /**
     * How much the view narrows at full pull-in.
     */
    private static final Lab.Value PULL = Lab.CLIENT.def("limitless.purple.fov_pull", 0.06, 0, 0.3, 0.005);
    /**
     * How much the view widens right after release.
     */
    private static final Lab.Value KICK = Lab.CLIENT.def("limitless.purple.fov_kick", 0.08, 0, 0.3, 0.005);
    /**
     * Length of the release kick, in ticks.
     */
    private static final Lab.Value KICK_TICKS = Lab.CLIENT.def("limitless.purple.fov_kick_ticks", 10.0, 1, 40, 1);

    private PurpleFov() {}

    static void register(IEventBus gameBus) {
        gameBus.addListener(PurpleFov::onComputeFov);
    }

    private static void onComputeFov(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Events for other players, or with no level or player loaded, are left untouched.
        if (mc.player == null || mc.level == null || event.getPlayer() != mc.player) {
            return;
        }
        PurpleCast cast = PurpleCast.of(mc.player);
        // Without a pull there is no narrowing and no release kick.
        if (!cast.pulling()) {
            return;
        }
        LimitlessCast c = cast.cast();
        long now = mc.level.getGameTime();
        float push;
        if (c.live()) {
            // Narrow with the eased pull-in.
            push = -PULL.getF() * Ease.smooth(cast.pullIn(now));
        } else if (c.state() == 2) {
            // u is the kick's progress; with KICK_TICKS 10 and 5 ticks since the end, u is 0.5 and
            // the falloff factor is 0.25.
            float u = (now - c.end()) / KICK_TICKS.getF();
            if (u >= 1F) {
                return;
            }
            // The kick grows with the square root of the ball's scale and falls off quadratically.
            push = KICK.getF() * (float) Math.sqrt(cast.strength().ballScale())
                    * (1F - u) * (1F - u);
        } else {
            return;
        }
        // Either factor at zero makes scale zero, which the check below turns into no change.
        float scale = (float) mc.options.fovEffectScale().get().floatValue()
                * LimitlessComfort.distortion(mc);
        if (push == 0F || scale <= 0F) {
            return;
        }
        // A push of -0.06 at scale 1 multiplies the modifier by 0.94.
        event.setNewFovModifier(event.getNewFovModifier() * (1F + push * scale));
    }
}
