/*
 * Declares the Limitless animation and sprint rules on the first client tick. The declared flag is
 * never reset, so every later tick returns at once. The hold clips get eased in and out
 * transitions, and the release clips get an eased in transition only. Two clips hide the vanilla
 * first-person arm, and two predicates are added to SprintBlock.
 */
package com.fensaro.awakened.client.limitless;

import com.fensaro.awakened.client.AwakenedAnimations;
import com.fensaro.awakened.client.SprintBlock;
import com.fensaro.awakened.content.limitless.LimitlessCast;
import com.fensaro.awakened.content.limitless.purple.PurpleCast;
import com.fensaro.awakened.core.AwId;
import com.zigythebird.playeranimcore.easing.EasingType;

import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The Limitless animation and sprint rules, declared once on the first client tick:
 * transition easing for held and release clips, clips that hide the vanilla first-person
 * arm, and the conditions that block sprinting.
 */
@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class LimitlessClientRules {
    /** The held clips, each eased in and out. */
    private static final String[] HOLDS = {
            "limitless_blue_hold",
            "limitless_red_point",
            "limitless_purple_charge",
            "limitless_rct",
    };
    /**
     * In and out lengths passed to transitions() for each hold clip.
     */
    private static final int HOLD_IN = 3;
    private static final int HOLD_OUT = 4;

    /** The release clips: eased in, no ease out. */
    private static final String[] RELEASES = {
            "limitless_red_recoil",
            "limitless_purple_release",
    };
    private static final int RELEASE_IN = 2;

    /**
     * Static and never reset, so the declarations run once for as long as the class stays loaded.
     */
    private static boolean declared;

    private LimitlessClientRules() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (declared) {
            return;
        }
        // The flag is set before any registration, so later ticks never repeat the declarations.
        declared = true;
        for (String animationId : HOLDS) {
            AwakenedAnimations.transitions(AwId.of(animationId),
                    HOLD_IN, EasingType.EASE_OUT_QUAD,
                    HOLD_OUT, EasingType.EASE_IN_OUT_SINE);
        }
        for (String animationId : RELEASES) {
            AwakenedAnimations.transitions(AwId.of(animationId),
                    RELEASE_IN, EasingType.EASE_OUT_QUAD,
                    0, EasingType.EASE_IN_OUT_SINE);
        }
        // These clips never show the vanilla first-person arm.
        AwakenedAnimations.vanillaFirstPerson(AwId.of("limitless_rct"), p -> false);
        // Each predicate returns false for every player, so these clips never show the arm.
        AwakenedAnimations.vanillaFirstPerson(AwId.of("limitless_void_float"), p -> false);
        // Sprint is blocked during a live RCT cast and while overcharging Purple.
        SprintBlock.add(player -> LimitlessCast.of(player, LimitlessCast.RCT).live());
        SprintBlock.add(LimitlessClientRules::overcharging);
    }

    /** A live, overcharged Purple cast that has run for at least 50 ticks. */
    private static boolean overcharging(Player player) {
        PurpleCast cast = PurpleCast.of(player);
        // For a cast started at tick 100, sprint is blocked from game time 150 onward, and only
        // while the cast is live and over() holds.
        return cast.live() && cast.over() && player.level().getGameTime() - cast.start() >= 50L;
    }
}
