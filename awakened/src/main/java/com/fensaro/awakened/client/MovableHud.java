package com.fensaro.awakened.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Contract for HUDs the layout editor can move, resize, reset and toggle. The editor
 * works on {@link HudPlacement.Box boxes}; each HUD lays itself out inside its box.
 */
public interface MovableHud {

    /**
     * Stable id of this HUD; it keys the saved layout and the default display name.
     */
    String hudId();

    /**
     * The box key multiple HUDs may share. Defaults to {@link #hudId()}.
     */
    default String hudGroup() {
        // HUDs that return the same group share one box.
        return hudId();
    }

    /**
     * Natural content width in GUI units.
     */
    int hudWidth();

    /**
     * Natural content height in GUI units.
     */
    int hudHeight();

    /**
     * The box this HUD occupies on a screen of the given size.
     */
    HudPlacement.Box layout(int screenW, int screenH);

    /**
     * Persist a placement from the content's size {@code layoutW}x{@code layoutH}, its
     * top-left {@code (originX,originY)} and the screen size.
     */
    void place(int layoutW, int layoutH, int originX, int originY, int sw, int sh);

    /**
     * Forget stored placement so the HUD snaps to its default.
     */
    void resetPlacement();

    /**
     * Whether there is an explicit placement to forget. Defaults to true.
     */
    default boolean hasStoredPlacement() {
        // With the default, reset is always treated as having something to forget.
        return true;
    }

    /**
     * Draw the HUD for the editor, fitted to {@code box}.
     */
    void drawPreview(GuiGraphics g, HudPlacement.Box box);

    /**
     * Whether the player wants this HUD shown.
     */
    boolean enabled();

    /**
     * Persist the enabled flag.
     */
    void setEnabled(boolean on);

    /**
     * The HUD's display name, translated from {@code awakened.hud.<hudId>}.
     */
    default Component hudName() {
        // For example, hudId "mana" reads the translation key awakened.hud.mana.
        return Component.translatable("awakened.hud." + hudId());
    }

    /**
     * Whether this HUD has something to draw if enabled. Defaults to true.
     */
    default boolean hudRelevant() {
        return true;
    }

    /**
     * Whether this HUD renders this frame: enabled and not currently being placed.
     */
    default boolean hudVisible() {
        // Relevance is not part of this check, only enabled and not being placed.
        return enabled() && !HudPlacement.isPlacing(this);
    }

    /**
     * The box a drop at {@code (x,y)} with size {@code w}x{@code h} results in. Defaults to
     * exactly that rect.
     */
    default HudPlacement.Box previewDrop(int x, int y, int w, int h, int screenW, int screenH) {
        // The default ignores the screen size and keeps the rect unclamped.
        return new HudPlacement.Box(x, y, w, h);
    }

    /**
     * The step a nudge moves by along an axis: HUDs that snap themselves move by at least
     * half the axis length.
     */
    default int nudgeStep(int step, int layoutH) {
        // Example: step 1 with layoutH 20 moves by 10, while step 16 moves by 16.
        return snapsItself() ? Math.max(step, layoutH / 2) : step;
    }

    /**
     * Whether this HUD snaps its own position. Defaults to false.
     */
    default boolean snapsItself() {
        return false;
    }
}
