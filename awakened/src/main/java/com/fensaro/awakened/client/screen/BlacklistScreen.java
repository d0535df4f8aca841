/*
 * Draws a hand-painted panel that lists the mob type strings in the player's SoulData blacklist,
 * each with a remove control that sends SoulMenuPayload action 5 to the server. No widgets are
 * used: render recomputes the layout on every frame, draws each row, and records hit rectangles
 * (the rows list and the back-button bounds) that handleClick tests, so clicks act on the geometry
 * of the last rendered frame. mouseScrolled moves scrollOffset by one row per wheel event, within
 * the maxScrollOffset that render computed. Tooltips are queued while drawing and emitted once at
 * the end of render, and both back and close return to SoulMenuScreen.
 */
package com.fensaro.awakened.client.screen;

import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.content.summoning.SoulData;
import com.fensaro.awakened.content.summoning.SummonAttachments;
import com.fensaro.awakened.content.summoning.SummonSouls;
import com.fensaro.awakened.core.net.SoulMenuPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Blacklist (banish) hub — lists the mob types you've banished from summoning, where each can
 * be unbanned again.
 */
public final class BlacklistScreen extends AwakenedScreen {
    /**
     * TITLE_SCALE_PCT 150 draws the title at 1.5x size. The rows are ROW_H tall, plus ROW_GAP
     * between them.
     */
    private static final int PANEL_W = 300, PAD = 12, TITLE_SCALE_PCT = 150, HEADER_H = 30, ROW_H = 24, ROW_GAP = 3;
    private static final int SCREEN_MARGIN = 16, LINE = 10;

    /**
     * The colours are ARGB ints, so the top byte is alpha: BG is mostly opaque, and CELL_BG is
     * about 60% black.
     */
    private static final int BG = 0xE6_121216;
    private static final int TEXT = 0xFF_FFFFFF;
    private static final int DIM = 0xFF_A8A8B0;
    private static final int RED = 0xFF_FF6B6B;
    private static final int RED_IDLE = 0xFF_8A4A4A;
    private static final int VIOLET = 0xFF_B39DDB;
    private static final int CELL_BG = 0x99_000000;
    private static final int CELL_BORDER = 0xFF_202028;
    private static final int BTN_BG = 0xCC_1A1A22;
    private static final int DORMANT = 0xFF_9A6B5C;

    /** Rect cache for click handling. */
    private record Row(String type, int y0, int y1, int removeX0, int removeY0, int removeX1, int removeY1) {}

    /**
     * Holds hit rectangles only for the rows drawn in the last frame; render clears and refills it
     * each time.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Index of the first visible blacklist entry. It keeps its value across frames and is clamped
     * again in each render, so shrinking the list or the window cannot leave it past the end.
     */
    private int scrollOffset;
    private boolean canScroll;
    private int maxScrollOffset;
    /**
     * The back-button bounds are written by render and read by handleClick.
     */
    private int backX0, backY0, backX1, backY1;

    /**
     * Only one tooltip is kept per frame: a later call to tooltip overwrites an earlier one.
     */
    private Component pendingTooltip;
    private int pendingTooltipX, pendingTooltipY;

    public BlacklistScreen() {
        super(Component.translatable("awakened.souls.blacklist_title"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * The back control also calls this, so both paths open a fresh SoulMenuScreen.
     */
    @Override
    public void onClose() {
        // Back returns to the soul menu rather than the game.
        if (minecraft != null) minecraft.setScreen(new SoulMenuScreen());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // With no player, nothing past the base render is drawn, and rows keeps its previous
        // contents.
        if (minecraft == null || minecraft.player == null) return;

        // The theme colour for border, title and hover depends on whether the client's power state
        // is awakened.
        int theme = ClientPowerState.get().awakened() ? 0xFF38E1C8 : 0xFF38C6FF;
        SoulData souls = minecraft.player.getData(SummonAttachments.SOULS);
        Set<String> blacklist = souls.blacklist();

        int textW = PANEL_W - PAD * 2;

        int rowH = ROW_H + ROW_GAP;           // 27: cell plus a small gap so rows don't read as one block
        int helpLines = font.split(Component.translatable("awakened.souls.blacklist_help"), textW).size();
        // The footer is the padding, the wrapped help lines, an 8-pixel gap and one line for back,
        // so its height grows with the help text's wrap count.
        int footerH = PAD + (helpLines * LINE) + 8 + LINE;
        int availList = height - SCREEN_MARGIN * 2 - HEADER_H - footerH - PAD;
        // Example: height 240 with 2 help lines gives footerH 50 and availList 240-32-30-50-12 =
        // 116, so 116/27 = 4 rows are visible.
        int visibleRows = Math.max(1, availList / rowH);
        // Counting an empty list as one row keeps maxScrollOffset at 0 and disables scrolling.
        // With 6 entries and 4 visible rows, the offset can reach 2.
        int totalRows = Math.max(1, blacklist.size());
        maxScrollOffset = Math.max(0, totalRows - visibleRows);
        canScroll = maxScrollOffset > 0;
        scrollOffset = Mth.clamp(scrollOffset, 0, maxScrollOffset);

        // An empty list gets a fixed 26-pixel box for its message; otherwise the box fits the
        // visible rows at 27 pixels each.
        int listH = blacklist.isEmpty() ? LINE * 2 + 6 : Math.min(totalRows, visibleRows) * rowH;
        int panelH = HEADER_H + listH + footerH + PAD;
        int x = (width - PANEL_W) / 2;
        // The panel is centred vertically but never placed above SCREEN_MARGIN.
        int y = Math.max(SCREEN_MARGIN, (height - panelH) / 2);

        g.fill(x - 1, y - 1, x + PANEL_W + 1, y + panelH + 1, theme);
        g.fill(x, y, x + PANEL_W, y + panelH, BG);
        // & binds before |, so this keeps the theme's RGB and replaces its alpha with 0x26, which
        // gives a faint tinted header band.
        g.fill(x, y, x + PANEL_W, y + HEADER_H - 4, theme & 0xFFFFFF | 0x26000000);
        // Dark top and left edges against light bottom and right edges give the panel a bevel.
        g.fill(x, y, x + PANEL_W, y + 1, 0x40000000);
        g.fill(x, y, x + 1, y + panelH, 0x40000000);
        g.fill(x, y + panelH - 1, x + PANEL_W, y + panelH, 0x22FFFFFF);
        g.fill(x + PANEL_W - 1, y, x + PANEL_W, y + panelH, 0x22FFFFFF);

        int cx = x + PAD, cy = y + PAD;
        drawScaledTitle(g, cx, cy, theme);
        // Count is a single line, so anchor it to the vertical centre of the headered title block.
        String count = String.valueOf(blacklist.size());
        g.drawString(font, count, x + PANEL_W - PAD - font.width(count), cy + 3, DIM);
        cy = y + HEADER_H;

        // Hit rectangles from the previous frame are dropped, so off-screen rows can never be
        // clicked.
        rows.clear();
        if (blacklist.isEmpty()) {
            // Centres the wrapped empty message vertically inside the list box.
            int ey = cy + (listH - font.split(Component.translatable("awakened.souls.blacklist_empty"), textW).size() * LINE) / 2;
            for (FormattedCharSequence line : font.split(Component.translatable("awakened.souls.blacklist_empty"), textW)) {
                g.drawString(font, line, cx, ey, DIM);
                ey += LINE;
            }
            cy += listH;
        } else {
            // The scissor clips row drawing to the list box.
            g.enableScissor(x, cy, x + PANEL_W, cy + listH);
            int i = 0;
            // The whole set is walked and rows outside the scroll window are skipped, so a row's
            // position follows the set's iteration order.
            for (String type : blacklist) {
                if (i >= scrollOffset && i < scrollOffset + visibleRows) {
                    int rowY = cy + (i - scrollOffset) * rowH;
                    rows.add(drawRow(g, type, cx, rowY, x + PANEL_W - PAD, theme, mouseX, mouseY));
                }
                i++;
            }
            g.disableScissor();
            cy += listH;
        }

        cy += 6;
        g.fill(cx, cy, x + PANEL_W - PAD, cy + 1, 0x33FFFFFF);
        cy += 5;
        for (FormattedCharSequence line : font.split(Component.translatable("awakened.souls.blacklist_help"), textW)) {
            g.drawString(font, line, cx, cy, DIM);
            cy += LINE;
        }
        cy += 8;

        String backText = Component.translatable("awakened.souls.blacklist_back").getString();
        // The back rectangle spans from the text's left edge to the panel's right padding, not
        // just the text width.
        backX0 = cx - 2; backY0 = cy - 2; backX1 = x + PANEL_W - PAD; backY1 = cy + LINE;
        boolean hoverBack = mouseX >= backX0 && mouseX <= backX1 && mouseY >= backY0 && mouseY <= backY1;
        g.fill(backX0 - 1, backY0 - 1, backX1 + 1, backY1 + 1, hoverBack ? theme : 0xFF202028);
        g.fill(backX0, backY0, backX1, backY1, hoverBack ? 0xCC2A2A38 : BTN_BG);
        g.drawString(font, backText, cx, cy, hoverBack ? TEXT : DIM);

        // Flushing last lets the tooltip draw over everything painted in this frame.
        flushTooltip(g);
    }

    private void drawScaledTitle(GuiGraphics g, int x, int y, int color) {
        // Translating before scaling keeps the title's top-left at (x, y) while it grows. The push
        // and pop stop the scale from leaking into later draws.
        float scale = TITLE_SCALE_PCT / 100.0F;
        Component title = Component.translatable("awakened.souls.blacklist_title");
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        g.drawString(font, title, 0, 0, color);
        g.pose().popMatrix();
    }

    private Row drawRow(GuiGraphics g, String type, int x0, int y0, int rightEdge, int theme, int mouseX, int mouseY) {
        int y1 = y0 + ROW_H;
        boolean dormant = SummonSouls.isDormant(type);
        boolean hoverRow = mouseX >= x0 && mouseX <= rightEdge && mouseY >= y0 && mouseY <= y1;

        g.fill(x0 - 1, y0 - 1, rightEdge + 1, y1 + 1, hoverRow ? VIOLET : CELL_BORDER);
        g.fill(x0, y0, rightEdge, y1, hoverRow ? 0xCC241A33 : CELL_BG);
        if (hoverRow) {
            g.fill(x0, y0, rightEdge, y0 + 1, 0x40FFFFFF);
            g.fill(x0, y0, x0 + 1, y1, 0x40FFFFFF);
        }
        g.fill(x0, y0, x0 + 2, y1, VIOLET);

        g.renderItem(iconFor(type), x0 + 6, y0 + 4);
        String name = SummonSouls.displayName(type).getString();
        String removeText = Component.translatable("awakened.souls.blacklist_remove").getString();
        // The remove button is right-aligned 3 pixels in from the row edge and is as wide as its
        // text plus 8.
        int removeX1 = rightEdge - 3, removeX0 = removeX1 - font.width(removeText) - 8;
        int removeY0 = y0 + 6, removeY1 = removeY0 + 11;
        // The name gets the space between the icon column at x0+26 and the remove button, minus 4,
        // and is cut to fit that width.
        String shortName = font.plainSubstrByWidth(name, (removeX0 - (x0 + 26)) - 4);
        g.drawString(font, shortName, x0 + 26, y0 + 7, dormant ? DORMANT : TEXT);

        // Full name on hover — the row is narrow, so long mod-entity names truncate.
        boolean rowNameHover = hoverRow && mouseX < removeX0;
        // The tooltip only appears when the name was cut and the pointer is left of the remove
        // button. For a dormant type it shows the dormant label instead of the full name.
        tooltip(g, dormant ? Component.translatable("awakened.souls.dormant") : Component.literal(name),
                mouseX, mouseY, rowNameHover && !shortName.equals(name));

        boolean hoverRemove = mouseX >= removeX0 && mouseX <= removeX1 && mouseY >= removeY0 && mouseY <= removeY1;
        g.fill(removeX0 - 1, removeY0 - 1, removeX1 + 1, removeY1 + 1, hoverRemove ? RED : 0xFF202028);
        g.fill(removeX0, removeY0, removeX1, removeY1, hoverRemove ? 0xCC2A1A1A : BTN_BG);
        g.drawString(font, removeText, removeX0 + 4, removeY0 + 2, hoverRemove ? RED : RED_IDLE);
        // This cannot clash with the name tooltip, because that one needs mouseX below removeX0.
        tooltip(g, Component.translatable("awakened.souls.tip_unban", SummonSouls.displayName(type)), mouseX, mouseY, hoverRemove);
        return new Row(type, y0, y1, removeX0, removeY0, removeX1, removeY1);
    }

    /** Queue a tooltip, only when {@code hovering}, to be drawn at the end of the frame. */
    private void tooltip(GuiGraphics g, Component text, int mouseX, int mouseY, boolean hovering) {
        // Calls made while not hovering leave any tooltip already queued untouched.
        if (!hovering) return;
        pendingTooltip = text;
        pendingTooltipX = mouseX;
        pendingTooltipY = mouseY;
    }

    private void flushTooltip(GuiGraphics g) {
        if (pendingTooltip == null) return;
        g.setTooltipForNextFrame(font, pendingTooltip, pendingTooltipX, pendingTooltipY);
        // Clearing the tooltip after queueing it means the next frame starts with none.
        pendingTooltip = null;
    }

    private ItemStack iconFor(String type) {
        EntityType<?> et = SummonSouls.type(type);
        SpawnEggItem egg = et != null ? SpawnEggItem.byId(et) : null;
        // Falls back to a skeleton skull when the type cannot be resolved or has no spawn egg.
        return egg != null ? new ItemStack(egg) : new ItemStack(Items.SKELETON_SKULL);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (handleClick((int) event.x(), (int) event.y(), event.button())) return true;
        return super.mouseClicked(event, doubleClick);
    }

    private boolean handleClick(int mx, int my, int button) {
        // Only button 0 is handled; other buttons go to the base class.
        if (button != 0) return false;
        // Back is tested before the rows, and the first matching remove rectangle wins.
        if (mx >= backX0 && mx <= backX1 && my >= backY0 && my <= backY1) {
            onClose();
            return true;
        }
        for (Row row : rows) {
            if (mx >= row.removeX0() && mx <= row.removeX1() && my >= row.removeY0() && my <= row.removeY1()) {
                send(row.type());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0 && canScroll) {
            // signum moves exactly one row per event whatever the wheel delta. Scrolling up
            // (positive) lowers the offset to show earlier entries.
            scrollOffset = Mth.clamp(scrollOffset - (int) Math.signum(scrollY), 0, maxScrollOffset);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void send(String type) {
        // Action 5: remove the type from the blacklist.
        SoulMenuPayload payload = new SoulMenuPayload(5, type, 0);
        ClientPacketDistributor.sendToServer(payload);
    }
}
