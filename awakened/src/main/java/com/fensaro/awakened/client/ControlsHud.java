package com.fensaro.awakened.client;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * A small "cheat sheet" panel: a title line over a two-column key-then-action list. Subclasses
 * describe the content ({@link #title()} / {@link #rows()}) and when it is {@link #showing() active};
 * this base handles sizing, drawing, its {@link HudPlacement} default box and the live-vs-preview
 * rendering split.
 */
public abstract class ControlsHud implements GuiLayer, FreeHud {

    private static final int PAD = 5;
    private static final int LINE_H = 11;
    private static final int TITLE_GAP = 3;
    private static final int COL_GAP = 8;
    /**
     * Colours are ARGB. The 0xB0 alpha leaves the background partly see-through.
     */
    private static final int BG = 0xB0101014;
    private static final int BORDER = 0x80A08A64;
    private static final int TITLE = 0xFFE8C98A;
    private static final int KEY = 0xFFFFFFFF;
    private static final int ACTION = 0xFFB8B8B8;

    /** One control: the bound key's label and what it does. */
    public record Row(Component key, Component action) {
        public static Row of(KeyMapping key, String actionKey) {
            return new Row(key.getTranslatedKeyMessage(), Component.translatable(actionKey));
        }
    }

    protected abstract Component title();

    protected abstract List<Row> rows();

    /** Whether the panel should currently be drawn. */
    protected abstract boolean showing();

    @Override
    public int hudWidth() {
        Font font = Minecraft.getInstance().font;
        int keyW = 0;
        int actionW = 0;
        for (Row row : rows()) {
            keyW = Math.max(keyW, font.width(row.key()));
            actionW = Math.max(actionW, font.width(row.action()));
        }
        int columns = keyW + COL_GAP + actionW;
        // For example, widest key 20, widest action 60 and title 50 give 10 + max(50, 20 + 8 + 60)
        // = 98.
        return PAD * 2 + Math.max(font.width(title()), columns);
    }

    @Override
    public int hudHeight() {
        // The -2 trims the spacing after the last row. For example, 3 rows give 10 + 11 + 3 + 33 -
        // 2 = 55.
        return PAD * 2 + LINE_H + TITLE_GAP + rows().size() * LINE_H - 2;
    }

    @Override
    public HudPlacement.Box defaultBox(int screenW, int screenH, int w, int h) {
        // Bottom-right by default.
        return new HudPlacement.Box(screenW - 2 - w, screenH - 2 - h, w, h);
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        // This covers no player, the hidden GUI, the HUD toggled off, or the subclass not showing.
        // The preview path skips all of these.
        if (mc.player == null || mc.options.hideGui || !hudVisible() || !showing()) return;
        draw(g, layout(g.guiWidth(), g.guiHeight()));
    }

    @Override
    public void drawPreview(GuiGraphics g, HudPlacement.Box box) {
        // The preview draws even when showing() is false, so the panel can be placed at any time.
        draw(g, box);
    }

    /**
     * Text is laid out from the box's top-left. The box size only affects the background and
     * outline.
     */
    private void draw(GuiGraphics g, HudPlacement.Box box) {
        Font font = Minecraft.getInstance().font;
        // rows() is fetched once so both loops below work on the same list.
        List<Row> rows = rows();

        // Panel.
        g.fill(box.x(), box.y(), box.right(), box.bottom(), BG);
        g.renderOutline(box.x(), box.y(), box.width(), box.height(), BORDER);

        int x = box.x() + PAD;
        int y = box.y() + PAD;
        int textY = y;

        // Title.
        g.drawString(font, title(), x, textY, TITLE, true);
        textY += LINE_H + TITLE_GAP;

        // Keys right-aligned to a shared edge, actions at a shared left edge.
        int keyW = 0;
        for (Row row : rows) {
            keyW = Math.max(keyW, font.width(row.key()));
        }
        for (Row row : rows) {
            // Right-aligns each key against the widest key's edge.
            g.drawString(font, row.key(), x + keyW - font.width(row.key()), textY, KEY, true);
            g.drawString(font, row.action(), x + keyW + COL_GAP, textY, ACTION, true);
            textY += LINE_H;
        }
    }
}
