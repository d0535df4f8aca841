/*
 * Polled each client tick, it reads the client power state and, only for the pyrokinetic power,
 * posts a gold chat tip when heat passes the mastery cap or reaches 0.7. Each tip's config flag is
 * set and saved before the message is sent, so it shows once.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.content.pyrokinetic.PyroHeatState;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

/// One-time chat tips for two heat thresholds: the blue band at 0.7 and
/// overdrive past the mastery cap. Each is shown once, tracked in the
/// client config.
public final class PyroHeatHint {

     private static final String POWER_ID = "pyrokinetic";
     /**
      * Margin so heat at the cap does not count as overdrive, e.g. cap 0.8 fires only above 0.805.
      */
     private static final float OVERDRIVE_SLACK = 0.005F;

    private PyroHeatHint() {}

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;
        ClientPowerState state = ClientPowerState.get();
        if (!POWER_ID.equals(state.powerId())) return;

        float heat = state.resourceFraction();
        if (heat > PyroHeatState.cap(state.masteryLevel()) + OVERDRIVE_SLACK) {
            show(player, ClientConfig.PYRO_OVERDRIVE_HINT_SHOWN, "awakened.pyrokinetic.hint.overdrive");
        }
        // Both checks run every tick, and the shown flag inside show keeps repeats silent.
        if (heat >= 0.7F) {
            show(player, ClientConfig.PYRO_BLUE_HINT_SHOWN, "awakened.pyrokinetic.hint.blue");
        }
    }

    private static void show(LocalPlayer player, ModConfigSpec.BooleanValue shown, String key) {
        if (shown.get()) return;
        shown.set(true);
        ClientConfig.save();
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.GOLD), false);
    }
}
