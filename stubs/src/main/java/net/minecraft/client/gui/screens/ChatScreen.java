package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Stand-in for net.minecraft.client.gui.screens.ChatScreen: the chat box opened with some text. */
public class ChatScreen extends Screen {
    public final String initial;

    public ChatScreen(String initial, boolean isDraft) {
        super(null);
        this.initial = initial;
    }
}
