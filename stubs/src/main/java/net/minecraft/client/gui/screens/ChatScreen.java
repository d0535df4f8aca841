package net.minecraft.client.gui.screens;

/** Stand-in for net.minecraft.client.gui.screens.ChatScreen, the host's class of that name: only what the mod calls. */
public class ChatScreen {
}
