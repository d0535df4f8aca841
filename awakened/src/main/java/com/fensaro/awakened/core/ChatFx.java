package com.fensaro.awakened.core;

import java.net.URI;
import java.net.URISyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/**
 * Shared chat building blocks: the {@code [Awakened]} prefix, grey notes, and clickable
 * command buttons with a tooltip that says what will happen.
 */
public final class ChatFx {

    private ChatFx() {
    }

    /** The leading {@code [Awakened] } every message carries, so you can scroll to one. */
    public static MutableComponent prefix() {
        // A new component is built on every call, so callers can append to it freely.
        return Component.literal("[Awakened] ")
                .withStyle(s -> s.withColor(ChatFormatting.GOLD).withBold(true));
    }

    /** A grey line - for colour guides, parentheticals and other asides. */
    public static net.minecraft.network.chat.Component note(String key, Object... args) {
        return net.minecraft.network.chat.Component.translatable(key, args).withStyle(ChatFormatting.GRAY);
    }

    /**
     * A clickable button that <em>runs</em> a command, coloured and bolded, with a
     * tooltip that says what clicking does.
     *
     * @param labelKey the translation key for what the button reads
     * @param color    the button's colour - the caller picks it for its meaning
     * @param command  the command to run
     * @param tipKey   a translation key for the tooltip - the consequence, not the mechanism
     */
    public static MutableComponent button(String labelKey, ChatFormatting color, String command,
                                          String tipKey, Object... tipArgs) {
        HoverEvent hover = showText(Component.translatable(tipKey, tipArgs).withStyle(ChatFormatting.GRAY));
        ClickEvent click = runCommand(command);
        return Component.translatable(labelKey).withStyle(s -> s
                .withColor(color).withBold(true).withClickEvent(click).withHoverEvent(hover));
    }

    /** A click event that runs {@code command}. */
    public static ClickEvent runCommand(String command) {
        // Clicking runs the command as the player who clicked.
        return new ClickEvent.RunCommand(command);
    }

    /** A click event that puts {@code text} in the chat box, unchanged, without running it. */
    public static ClickEvent suggestCommand(String text) {
        return new ClickEvent.SuggestCommand(text);
    }

    /**
     * A click event that opens {@code url}.
     *
     * <p>A malformed link becomes a copy-to-clipboard button rather than a throw.
     */
    public static ClickEvent openUrl(String url) {
        // The URI constructor throws URISyntaxException on malformed input.
        try {
            return new ClickEvent.OpenUrl(new URI(url));
        } catch (URISyntaxException e) {
            // The raw text is kept, so the player can still copy the link.
            return new ClickEvent.CopyToClipboard(url);
        }
    }

    /** A hover tooltip showing {@code text}. */
    public static HoverEvent showText(Component text) {
        return new HoverEvent.ShowText(text);
    }
}
