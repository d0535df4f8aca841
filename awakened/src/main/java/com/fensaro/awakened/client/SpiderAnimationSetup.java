package com.fensaro.awakened.client;

import com.fensaro.awakened.content.spider.SpiderTrick;
import com.fensaro.awakened.content.spider.WebSwingAbility;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.zigythebird.playeranimcore.easing.EasingType;

/**
 * Registers the spider animations: their first-person status, the held freefall loop and the
 * ease-in/ease-out transitions of the freefall and web-swing clips.
 */
public final class SpiderAnimationSetup {

    private SpiderAnimationSetup() {}

    // Freefall pose timings: ease in while falling, ease out on the catch.
    private static final int FREEFALL_IN_TICKS = 10;
    private static final int FREEFALL_OUT_TICKS = 4;

    // Web-swing arm timings: the grip clip eases in fast (out-quad), the catch clip eases in
    // smoothly (in-out sine); neither has an ease-out.
    private static final int GRIP_IN_TICKS = 5;
    private static final int CATCH_IN_TICKS = 8;

    /**
     * Trick clips and the freefall pose keep the player's own first-person arms out of the vanilla
     * view. Freefall loops for as long as the diving flag is synced true.
     */
    public static void register() {
        // Trick clips never use the vanilla first-person view.
        for (SpiderTrick trick : SpiderTrick.values()) {
            AwakenedAnimations.vanillaFirstPerson(AwId.of(trick.animation()), player -> false);
        }

        // Freefall pose: held while the synced diving flag is set.
        AwakenedAnimations.holdLoop(AwId.of("web_freefall"),
                player -> player.getData(AwakenedAttachments.SPIDER_VISUAL).diving());
        AwakenedAnimations.vanillaFirstPerson(AwId.of("web_freefall"), player -> false);
        AwakenedAnimations.transitions(AwId.of("web_freefall"),
                FREEFALL_IN_TICKS, EasingType.EASE_IN_OUT_SINE,
                FREEFALL_OUT_TICKS, EasingType.EASE_IN_OUT_SINE);
        // Grip and catch clips for both arms.
        for (boolean left : new boolean[] {false, true}) {
            // A zero-tick ease-out means the clip ends without a blend, so its easing type has no
            // effect.
            AwakenedAnimations.transitions(AwId.of(WebSwingAbility.gripClip(left)),
                    GRIP_IN_TICKS, EasingType.EASE_OUT_QUAD,
                    0, EasingType.LINEAR);
            AwakenedAnimations.transitions(AwId.of(WebSwingAbility.catchClip(left)),
                    CATCH_IN_TICKS, EasingType.EASE_IN_OUT_SINE,
                    0, EasingType.LINEAR);
        }
    }
}
