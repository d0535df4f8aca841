package net.minecraft.network.chat;

import java.net.URI;

/** Stand-in for net.minecraft.network.chat.ClickEvent: what clicking a piece of chat does. */
public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {}

    record SuggestCommand(String command) implements ClickEvent {}

    record OpenUrl(URI uri) implements ClickEvent {}

    record CopyToClipboard(String value) implements ClickEvent {}
}
