/*
 * Registers the surf animation clip: it loops while the player's hydro visual reports surfing,
 * never hands first person to vanilla, and eases in over 4 ticks and out over 5. The hook-grip
 * clip gets a 3-tick ease-in and no ease-out.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.content.hydro.HydroVisual;
import com.fensaro.awakened.core.AwId;
import com.zigythebird.playeranimcore.easing.EasingType;

public final class HydroAnimationSetup {
    public static final String SURF_CLIP = "hydro_surf";
    private static final String GRIP_CLIP = "hydro_hook_grip";

    private static final int SURF_IN_TICKS = 4;
    private static final int SURF_OUT_TICKS = 5;
    private static final int GRIP_IN_TICKS = 3;

    private HydroAnimationSetup() {}

    public static void register() {
        AwakenedAnimations.holdLoop(AwId.of(SURF_CLIP), player -> HydroVisual.of(player).surfing());

        AwakenedAnimations.vanillaFirstPerson(AwId.of(SURF_CLIP), player -> false);

        AwakenedAnimations.transitions(AwId.of(SURF_CLIP), SURF_IN_TICKS, EasingType.EASE_OUT_QUAD,
                SURF_OUT_TICKS, EasingType.EASE_IN_OUT_SINE);
        AwakenedAnimations.transitions(AwId.of(GRIP_CLIP), GRIP_IN_TICKS, EasingType.EASE_OUT_QUAD,
                0, EasingType.LINEAR);
    }
}
