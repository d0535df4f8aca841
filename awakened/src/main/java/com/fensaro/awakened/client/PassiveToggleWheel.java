/*
 * Builds a radial wheel from the power's secondary-key wedges. Each option shows the wedge's
 * texture, the power's theme colour, the toggle's name and its current on/off label. Choosing a
 * wedge flips that toggle through PassiveToggleClient. The option's index is the wedge's list
 * position, which is how the callback maps a choice back to its toggle.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.client.screen.RadialWheelScreen;
import com.fensaro.awakened.core.power.PassiveToggle;
import com.fensaro.awakened.core.power.Power;

public final class PassiveToggleWheel {

    private PassiveToggleWheel() {}

    public static RadialWheelScreen create(Power power) {
        java.util.List<PassiveToggle.Wedge> wedges = power.secondaryKeyWheel();
        java.util.List<RadialWheelScreen.RadialOption> options = new java.util.ArrayList<>();
        for (int i = 0; i < wedges.size(); i++) {
            PassiveToggle.Wedge wedge = wedges.get(i);
            // The on/off state is read once, when the wheel is built.
            boolean on = PassiveToggleClient.enabled(wedge.toggle());
            options.add(new RadialWheelScreen.RadialOption(
                    wedge.texture(),
                    power.themeColor(),
                    net.minecraft.network.chat.Component.translatable(wedge.toggle().nameKey()),
                    false,
                    null,
                    on,
                    i,
                    net.minecraft.network.chat.Component.translatable(
                            on ? "awakened.wheel.toggle_on" : "awakened.wheel.toggle_off"),
                    true,
                    wedge.item() != null
                            ? new net.minecraft.world.item.ItemStack(wedge.item())
                            : net.minecraft.world.item.ItemStack.EMPTY));
        }
        return new RadialWheelScreen(
                net.minecraft.network.chat.Component.translatable("awakened.wheel.toggles"),
                options,
                idx -> PassiveToggleClient.toggle(wedges.get(idx).toggle()),
                com.fensaro.awakened.client.AwakenedKeybinds.SECONDARY_ABILITY,
                -1);
    }
}
