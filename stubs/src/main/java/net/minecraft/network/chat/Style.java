/*
 * A null Boolean passed to withBold, withItalic or withUnderlined gives false here, while the
 * game's Style keeps null as unset so the flag is inherited from a parent component.
 */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Stand-in for net.minecraft.network.chat.Style: colour (RGB, null = none), formats and click/hover events. */
public record Style(Integer color, boolean bold, boolean italic, boolean underlined, boolean strikethrough,
        boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, false, false, false, false, false, null, null);

    public Style withColor(int rgb) { return new Style(rgb & 0xFFFFFF, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    public Style withColor(ChatFormatting f) { return f == null || f.getColor() == null ? this : withColor(f.getColor()); }
    public Style withBold(Boolean b) { return new Style(color, b != null && b, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    public Style withItalic(Boolean b) { return new Style(color, bold, b != null && b, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    public Style withUnderlined(Boolean b) { return new Style(color, bold, italic, b != null && b, strikethrough, obfuscated, clickEvent, hoverEvent); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent); }
    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e); }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated, clickEvent, hoverEvent);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true, clickEvent, hoverEvent);
            case RESET -> EMPTY;
            default -> withColor(f);
        };
    }
}
