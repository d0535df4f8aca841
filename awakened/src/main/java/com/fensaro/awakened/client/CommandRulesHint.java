package com.fensaro.awakened.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * The one-time chat hint shown when the player first holds the Command power, naming the
 * {@link AwakenedKeybinds#SECONDARY_ABILITY} key. Gated by {@link ClientConfig#COMMAND_RULES_HINT_SHOWN},
 * and the edge detection means it fires on the transition into the power.
 */
public final class CommandRulesHint {

    /**
     * The Command state from the previous tick, so the hint fires only on the tick the player
     * enters the power.
     */
    private static boolean wasCommand;

    private CommandRulesHint() {}

    /** The Command power rules chat hint, evaluated once per client tick. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Returning here leaves wasCommand as it was, so the edge is measured against the last
        // tick that had a player.
        if (player == null) return;

        ClientPowerState state = ClientPowerState.get();
        boolean command = state.awakened() && "command".equals(state.powerId());
        if (command && !wasCommand && !ClientConfig.COMMAND_RULES_HINT_SHOWN.get()) {
            // The flag is set and saved before the message is shown, so the hint never repeats in
            // a later session.
            ClientConfig.COMMAND_RULES_HINT_SHOWN.set(true);
            ClientConfig.save();
            player.displayClientMessage(Component.translatable("awakened.command.rules_hint",
                    AwakenedKeybinds.SECONDARY_ABILITY.getTranslatedKeyMessage())
                    .withStyle(ChatFormatting.GOLD), false);
        }
        // This updates every tick, even after the hint has been shown.
        wasCommand = command;
    }
}
