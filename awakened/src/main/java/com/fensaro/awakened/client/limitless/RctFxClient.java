/*
 * For every player in the frame's level, turns the state of their RCT cast into a presence and
 * draws RctMend with a cue built for that frame. Players whose cast is neither live nor in state 3
 * are skipped, and nothing is drawn once the presence reaches zero.
 */
package com.fensaro.awakened.client.limitless;

import com.fensaro.awakened.client.render.limitless.LimitlessFrame;
import com.fensaro.awakened.client.render.limitless.rct.RctCue;
import com.fensaro.awakened.client.render.limitless.rct.RctMend;
import com.fensaro.awakened.content.limitless.LimitlessCast;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side effect of the RCT cast: every player casting it is drawn with {@link RctMend}, from a cue built from the player's position and the shared
 * {@link LimitlessCast}, fading in while live and out after it ends.
 */
final class RctFxClient {

    private static final RctMend LOOK = new RctMend();
    /**
     * Fade-in time, in ticks.
     */
    private static final float FADE_IN = 6F;
    /**
     * Fade-out time after the cast ends, in ticks.
     */
    private static final float FADE_OUT = 8F;

    private RctFxClient() {}

    static void draw(LimitlessFrame f) {
        for (Player p : f.level.players()) {
            LimitlessCast cast = LimitlessCast.of(p, LimitlessCast.RCT);
            float presence;
            if (cast.live()) {
                // Three ticks in, presence is 0.5; from six ticks on, it stays 1.
                presence = Math.min(1F, f.since(cast.start()) / FADE_IN);
            } else if (cast.state() == 3) {
                // Fade out from however far it had faded in.
                float held = Math.min(1F, (cast.end() - cast.start()) / FADE_IN);
                presence = held * (1F - f.since(cast.end()) / FADE_OUT);
            } else {
                continue;
            }
            // Once the fade-out passes its end, presence goes to zero or below and nothing is
            // drawn.
            if (presence > 0F) {
                // Age is clamped at 0 so it is never negative.
                LOOK.draw(f, cue(f, p, cast, presence), Math.max(0F, f.since(cast.start())));
            }
        }
    }

    private static RctCue cue(LimitlessFrame f, Player p, LimitlessCast cast, float presence) {
        // Feet are interpolated by the partial tick, and height is the current bounding-box
        // height.
        Vec3 feet = p.getPosition(f.partialTick);
        float height = p.getBbHeight();
        boolean own = p == f.mc.player && f.mc.options.getCameraType().isFirstPerson();
        // Derived from the player id and cast start, like the Purple charge seed.
        long seed = LimitlessCast.seed(p.getId(), cast.start());
        // ownView: the local player seen in first person.
        return new RctCue() {
            @Override
            public Vec3 feet() {
                return feet;
            }

            @Override
            public float height() {
                return height;
            }

            @Override
            public float presence() {
                return presence;
            }

            @Override
            public boolean ownView() {
                return own;
            }

            @Override
            public long seed() {
                return seed;
            }
        };
    }
}
