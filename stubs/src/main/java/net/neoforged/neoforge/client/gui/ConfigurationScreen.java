package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

/** Stand-in for NeoForge's ConfigurationScreen: the generic config screen of a mod. */
public class ConfigurationScreen extends Screen {
    public final ModContainer mod;
    public final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.translatable("fml.configuration.title"));
        this.mod = mod;
        this.parent = parent;
    }
}
