package net.minecraft.client.gui.screens;

/** Stand-in for net.minecraft.client.gui.screens.Screen, the host's class of that name: only what the mod calls. */
public class Screen {
}
