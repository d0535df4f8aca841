package com.fensaro.awakened.client.screen.card;

import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.core.power.Power;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * The world a card reads and acts through: the live client state and power, the
 * vanilla Font (for measuring), a keyed memory store that survives across
 * frames, and its tab's switch action.
 */
public final class CardContext {
    public final Minecraft mc;
    public final Font font;
    public final ClientPowerState state;
    public final Power power;
    public final Screen screen;
    private final Map<String, Object> memory;
    private final IntConsumer switchTab;

    public CardContext(Minecraft mc, Font font, ClientPowerState state, Power power,
            Screen screen, Map<String, Object> memory, IntConsumer switchTab) {
        this.mc = mc;
        this.font = font;
        this.state = state;
        this.power = power;
        this.screen = screen;
        this.memory = memory;
        this.switchTab = switchTab;
    }

    /** The exact line count of a wrap at this width - one wrap engine, vanilla's. */
    public int lines(Component c, int w) {
        // The width is floored at 8 exactly as in CardGfx.wrap, so counted lines always match the
        // lines drawn.
        List<FormattedText> l = font.getSplitter().splitLines(c, Math.max(8, w), Style.EMPTY);
        return l.size();
    }

    /** Remembered state by key, or {@code fallback} when nothing is stored. */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T fallback) {
        Object v = memory.get(key);
        // The cast is unchecked. Reading a key as the wrong T fails with ClassCastException where
        // the value is used, not here.
        return v == null ? fallback : (T) v;
    }

    /** Store state by key; a null value forgets it. */
    public void put(String key, Object value) {
        // Nulls are never stored, so a forgotten key reads back as the caller's fallback.
        if (value == null) memory.remove(key);
        else memory.put(key, value);
    }

    /** Switch to another tab. */
    public void openTab(int tab) {
        switchTab.accept(tab);
    }

    /**
     * The caller keeps this map across frames; card state survives only as long as the same map is
     * passed in.
     */
    public static Map<String, Object> newMemory() {
        return new HashMap<>();
    }
}
