package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

/** Stand-in for net.minecraft.network.chat.Component: styled literal or translatable text with siblings. */
public interface Component extends Message, FormattedText {
    Style getStyle();

    MutableComponent copy();

    static MutableComponent empty() { return literal(""); }
    static MutableComponent literal(String text) { return new MutableComponent(text, null, null, new Object[0]); }
    static MutableComponent translatable(String key) { return translatable(key, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, null, args); }
    static MutableComponent translatableWithFallback(String key, String fallback) { return translatableWithFallback(key, fallback, new Object[0]); }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args);
    }

    /**
     * A translatable of the name here, whereas the game's keybind text shows the key bound to it.
     */
    static MutableComponent keybind(String name) { return translatable(name); }
}
