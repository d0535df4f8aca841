/*
 * Once per client tick, checks whether an aerokinetic player has reached mastery 12 and, the first
 * time this happens, shows a chat hint naming the secondary ability key. A persisted config flag
 * keeps it from showing again.
 */
package com.fensaro.awakened.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public final class AeroFlightHint {
    private static boolean wasUnlocked;

    private AeroFlightHint() {
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) {
            return;
        }
        ClientPowerState state = ClientPowerState.get();
        boolean unlocked = "aerokinetic".equals(state.powerId()) && state.masteryLevel() >= 12;

        // This fires only on the tick the unlock becomes true, and only if the config flag is
        // unset. The flag is set before the message is sent, so the hint appears once across
        // sessions.
        if (unlocked && !wasUnlocked && !ClientConfig.AERO_FLIGHT_HINT_SHOWN.get()) {
            ClientConfig.AERO_FLIGHT_HINT_SHOWN.set(true);
            player.displayClientMessage(
                    Component.translatable("awakened.aero.flight_hint", AwakenedKeybinds.SECONDARY_ABILITY.getTranslatedKeyMessage())
                            .withStyle(ChatFormatting.AQUA),
                    false);
        }
        // The static flag starts false, so a player who is already unlocked counts as a new unlock
        // on the first tick and is then held back by the config flag.
        wasUnlocked = unlocked;
    }
}
