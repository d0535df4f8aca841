/*
 * Registers blend settings with AwakenedAnimations on the first handled client tick: each of the
 * four release clips gets a blend-in of 2 and none out, while the hold clip gets none in and a
 * blend-out of 4.
 */
package com.fensaro.awakened.client.graviton.hand;

import com.fensaro.awakened.client.AwakenedAnimations;
import com.fensaro.awakened.core.AwId;
import com.zigythebird.playeranimcore.easing.EasingType;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Declares the heavy hand's animation transitions once: the release clips blend in, the hold
 * clip blends out. */
@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class HeavyHandClient {

    private static final String[] RELEASES = {
            "heavy_hand_yank", "heavy_hand_shove", "heavy_hand_crush", "heavy_hand_launch"
    };
    private static final int RELEASE_BLEND_IN = 2;
    private static final int HOLD_BLEND_OUT = 4;

    /**
     * Never reset, so the registration runs once per client session, even across world changes.
     */
    private static boolean declared;

    private HeavyHandClient() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (declared) {
            return;
        }
        // Set before registering, so a call that throws is not retried on every later tick.
        declared = true;
        for (String clip : RELEASES) {
            AwakenedAnimations.transitions(
                    AwId.of(clip),
                    RELEASE_BLEND_IN, EasingType.EASE_OUT_QUAD,
                    0, EasingType.EASE_IN_OUT_SINE);
        }
        // A zero blend-in makes the hold clip start at once and only ease out.
        AwakenedAnimations.transitions(
                AwId.of("heavy_hand"),
                0, EasingType.EASE_OUT_QUAD,
                HOLD_BLEND_OUT, EasingType.EASE_IN_OUT_SINE);
    }
}
