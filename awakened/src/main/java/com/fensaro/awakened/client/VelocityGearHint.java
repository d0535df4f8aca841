package com.fensaro.awakened.client;

import com.fensaro.awakened.content.velocity.VelocityVisualState;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * A chat hint about Velocity's gear, shown once a run has lasted long enough, at most once a run and
 * {@link #MAX_HINTS} times in all, and only while control hints in chat are enabled.
 */
public final class VelocityGearHint {

    /**
     * How many times the hint is shown at most.
     */
    private static final int MAX_HINTS = 2;
    /**
     * How long a run has to last, in ticks, before the hint shows.
     */
    private static final int RUN_TICKS = 30;

    /**
     * Ticks of the current run.
     */
    private static int runTicks;
    /**
     * Whether the hint was already shown this run.
     */
    private static boolean shownThisRun;

    private VelocityGearHint() {
    }

    /**
     * Counts the local Velocity player's run and shows the hint once it is long enough.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Having no player, or a power other than Velocity, ends the run the same way stopping
        // does.
        if (player == null || !"velocity".equals(ClientPowerState.get().powerId())) {
            runTicks = 0;
            shownThisRun = false;
            return;
        }
        if (!VelocityVisualState.of(player).running()) {
            // Stopping ends the run; the next one counts afresh.
            runTicks = 0;
            shownThisRun = false;
            return;
        }
        runTicks++;
        // The run is marked even when show() returns early, so at most one attempt is made per
        // run.
        if (runTicks >= RUN_TICKS && !shownThisRun) {
            shownThisRun = true;
            show(player);
        }
    }

    /**
     * Marks the hint as no longer needed, so it is not shown again.
     */
    public static void learned() {
        // The count is only raised, never lowered, and reaching MAX_HINTS stops all further hints.
        if (ClientConfig.VELOCITY_GEAR_HINTS_SHOWN.get() < MAX_HINTS) {
            ClientConfig.VELOCITY_GEAR_HINTS_SHOWN.set(MAX_HINTS);
        }
    }

    private static void show(LocalPlayer player) {
        // With control hints off, nothing is shown and none of the hint count is spent.
        if (!ClientConfig.AWAKEN_CONTROLS_CHAT.get()) return;
        int shown = ClientConfig.VELOCITY_GEAR_HINTS_SHOWN.get();
        if (shown >= MAX_HINTS) return;
        // The count is kept in the client config, so the limit outlasts the session.
        ClientConfig.VELOCITY_GEAR_HINTS_SHOWN.set(shown + 1);
        // The false flag sends the hint to chat rather than the action bar.
        player.displayClientMessage(
                Component.translatable("awakened.velocity.gear_hint",
                        AwakenedKeybinds.SECONDARY_ABILITY.getTranslatedKeyMessage())
                        .withStyle(ChatFormatting.RED),
                false);
    }
}
