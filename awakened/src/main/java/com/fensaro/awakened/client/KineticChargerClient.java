package com.fensaro.awakened.client;

import com.fensaro.awakened.content.kineticcharger.KineticVisual;
import com.fensaro.awakened.core.AwId;
import com.zigythebird.playeranimcore.easing.EasingType;

/**
 * Client wiring for the kinetic charger — registers the {@code stockpile_stomp} clip
 * as a hold-loop on the {@link KineticVisual#stomping} signal.
 */
public final class KineticChargerClient {
  private KineticChargerClient() {}

  public static final String STOMP_CLIP = "stockpile_stomp";

  private static final int STOMP_FADE_IN_TICKS = 4;
  private static final int STOMP_FADE_OUT_TICKS = 4;

  public static void register() {
    // The clip plays for as long as the player's stomping() reports true.
    AwakenedAnimations.holdLoop(
        AwId.of(STOMP_CLIP), player -> KineticVisual.of(player).stomping());
    // The stomp never falls back to the vanilla first-person arms.
    AwakenedAnimations.vanillaFirstPerson(AwId.of(STOMP_CLIP), player -> false);
    // The stomp fades in over 4 ticks with a quadratic ease-out and fades out over 4 ticks with a
    // sine ease.
    AwakenedAnimations.transitions(
        AwId.of(STOMP_CLIP),
        STOMP_FADE_IN_TICKS,
        EasingType.EASE_OUT_QUAD,
        STOMP_FADE_OUT_TICKS,
        EasingType.EASE_IN_OUT_SINE);
  }
}
