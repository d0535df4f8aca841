package com.fensaro.awakened.client.screen.card;

import java.util.ArrayList;
import java.util.List;

/**
 * The card's hit-test store. A card paints and registers its clickables in the
 * same frame, so they are recorded where they actually landed; hover is read
 * from the previous frame's geometry, clicks run against this frame's. Keys are
 * structural ("id/name").
 */
public final class CardHits {
    private record Hit(int x, int y, int w, int h, String key, Runnable action) {
        boolean contains(double mx, double my) {
            // The rect is half-open: the right and bottom edges are excluded, so abutting regions
            // never both match.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private List<Hit> current = new ArrayList<>();
    private List<Hit> previous = new ArrayList<>();
    private String hovered;

    /** Start a frame: last frame's geometry becomes hover memory; nothing is clickable yet. */
    public void begin(double mouseX, double mouseY) {
        // The lists are swapped rather than cleared, so the previous frame's hits stay intact for
        // hover.
        previous = current;
        current = new ArrayList<>();
        hovered = null;
        // The scan runs from the end, so the last-drawn region wins, as it does for clicks.
        for (int i = previous.size() - 1; i >= 0; i--) {
            Hit h = previous.get(i);
            if (h.contains(mouseX, mouseY)) {
                hovered = h.key;
                break;
            }
        }
    }

    public void add(int x, int y, int w, int h, String key, Runnable action) {
        current.add(new Hit(x, y, w, h, key, action));
    }

    /** Register a hover-only region (no click action). */
    public void add(int x, int y, int w, int h, String key) {
        add(x, y, w, h, key, null);
    }

    /** True if {@code key} - or any of its sub-regions ("key/...") - is hovered. */
    public boolean hover(String key) {
        // Matching on key + "/" makes "a" cover "a/b" but not "ab".
        return hovered != null && (hovered.equals(key) || hovered.startsWith(key + "/"));
    }

    public String hovered() {
        return hovered;
    }

    /** Click routing: last-drawn wins; hover-only regions are skipped. */
    public boolean click(double mouseX, double mouseY) {
        for (int i = current.size() - 1; i >= 0; i--) {
            Hit h = current.get(i);
            // Hover-only regions have a null action, so a click falls through them to regions
            // drawn earlier underneath.
            if (h.contains(mouseX, mouseY) && h.action != null) {
                h.action.run();
                return true;
            }
        }
        return false;
    }
}
