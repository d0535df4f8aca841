package com.fensaro.awakened.client;

import com.fensaro.awakened.core.data.AwakenedAttachments;
import com.fensaro.awakened.core.data.ExoVisual;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Chat hint naming the Activate and secondary ability keys, shown when a flight starts. Once the
 * player switches {@link ExoVisual#jet()} mode mid-flight on their own, the count is maxed out and
 * the hint stops; the count lives in {@link ClientConfig#EXO_FLIGHT_HINTS_SHOWN} and the hint is
 * shown at most {@value #MAX_HINTS} times.
 */
public final class ExoFlightHint {
    private static final int MAX_HINTS = 3;

    private static boolean wasFlying;
    private static boolean initialJet;
    private static boolean countedThisFlight;

    private ExoFlightHint() {
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            // Resetting means the next player starts with a fresh flight edge.
            wasFlying = false;
            countedThisFlight = false;
            return;
        }

        ExoVisual vis = player.getData(AwakenedAttachments.EXO_VISUAL);
        boolean flying = vis.flying();
        // A flight's start records its mode, so that only a later change counts as switching.
        if (flying && !wasFlying) {
            initialJet = vis.jet();
            countedThisFlight = false;
            maybeShowHint(player);
        } else if (flying && !countedThisFlight && !vis.sputtering() && vis.jet() != initialJet) {
            // the player switched modes on their own this flight: stop showing the hint
            countedThisFlight = true;
            // Setting the count to the cap, instead of adding one, makes maybeShowHint return
            // early on every later flight.
            ClientConfig.EXO_FLIGHT_HINTS_SHOWN.set(MAX_HINTS);
        } else if (!flying && wasFlying) {
            countedThisFlight = false;
        }
        wasFlying = flying;
    }

    private static void maybeShowHint(LocalPlayer player) {
        int shown = ClientConfig.EXO_FLIGHT_HINTS_SHOWN.get();
        if (shown >= MAX_HINTS) return;
        // Counted before the message is sent, so each flight start uses at most one of the three
        // hints.
        ClientConfig.EXO_FLIGHT_HINTS_SHOWN.set(shown + 1);
        player.displayClientMessage(
                Component.translatable(
                        "awakened.exosavant.flight_hint",
                        AwakenedKeybinds.ACTIVATE.getTranslatedKeyMessage(),
                        AwakenedKeybinds.SECONDARY_ABILITY.getTranslatedKeyMessage()
                ).withStyle(ChatFormatting.AQUA),
                false
        );
    }
}
