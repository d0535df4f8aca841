/*
 * Client screen that lets the player choose exactly `picks` powers from the rollable registry list
 * and sends the chosen ids to the server as a focused reroll. init() picks a column count and a
 * cell scale, switching to pages of small cells when the whole list cannot fit. It stores the grid
 * geometry in fields that render, drawCell and toggleAt all read. Mouse clicks toggle powers in an
 * ordered selection, locked ids are refused, and confirming only works once the selection count
 * equals `picks`. Arrow keys and the scroll wheel turn pages.
 */
package com.fensaro.awakened.client.screen;

import com.fensaro.awakened.client.AbilityIcons;
import com.fensaro.awakened.core.net.FocusedRerollPayload;
import com.fensaro.awakened.core.net.OpenCatalystSelectPayload;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class CatalystSelectScreen extends AwakenedScreen {

    private static final int BASE_CELL_W = 74;
    private static final int BASE_CELL_H = 54;
    private static final int BASE_ICON = 24;
    private static final int CELL_GAP = 4;
    /**
     * Smallest cell scale allowed; below it the layout switches to paging, and maxCols is counted
     * using cells at this scale.
     */
    private static final float MIN_FIT = 0.62F;
    private static final int PANEL_PAD = 12;
    private static final int HEADER_H = 40;
    private static final int FOOTER_H = 58;
    private static final int PAGE_ROW_H = 16;

    private static final int COLOR_PANEL = 0xF00B0F13;
    private static final int COLOR_PANEL_EDGE = 0xFFB8C6D4;
    private static final int COLOR_BORDER = 0xFF2A3540;
    private static final int COLOR_CELL_BG = 0xFF05080B;
    private static final int COLOR_TITLE = 0xFFE8EEF4;
    private static final int COLOR_DIM = 0xFF7E8B99;
    private static final int COLOR_SELECTED = 0xFFFFD978;

    private final int picks;
    /**
     * Only chooses which confirm label is shown; a value of zero or less shows the free label.
     */
    private final int xpCost;
    /**
     * Not used for layout; it is sent back unchanged in the FocusedRerollPayload.
     */
    private final boolean offHand;
    private final List<Power> powers;
    /**
     * Power ids the player may not pick; their cells are shaded, never show hover, and clicks on
     * them only play a low click.
     */
    private final Set<String> locked;
    /**
     * Insertion order is kept so ids are sent in the order they were picked; its size never
     * exceeds `picks` because toggleAt only adds while below the limit.
     */
    private final Set<Power> selected = new LinkedHashSet<>();
    private Button clear;
    private int cols;
    private int rows;
    private int cellW;
    private int cellH;
    private int icon;
    /**
     * Scale applied to the base cell sizes; fitFor keeps it within 0 to 1, and when paging it is
     * at least MIN_FIT.
     */
    private float fit;
    private int gridX;
    private int gridY;
    private int pages = 1;
    /**
     * Kept across init calls, for example on a window resize, and clamped there to the new page
     * count.
     */
    private int page;
    private int countY;
    private int pageRowY;
    private Button confirm;

    public static void open(OpenCatalystSelectPayload p) {
        Minecraft.getInstance().setScreen(new CatalystSelectScreen(p.picks(), p.xpCost(), p.offHand(), p.locked()));
    }

    private CatalystSelectScreen(int picks, int xpCost, boolean offHand, List<String> locked) {
        super(Component.translatable("awakened.select.title"));
        this.picks = picks;
        this.xpCost = xpCost;
        this.offHand = offHand;
        // A cell's index on the grid is its index into this snapshot, plus the page offset.
        this.powers = List.copyOf(PowerRegistry.rollable());
        this.locked = Set.copyOf(locked);
    }

    @Override
    protected void init() {
        int availW = width - 36;
        int availH = height - HEADER_H - FOOTER_H - PANEL_PAD;

        // Columns of minimum-scale cells that fit across, capped by the power count and never
        // below 2. With width 400, availW is 364 and a minimum cell is round(74 × 0.62) = 46 wide,
        // so (364 + 4) / 50 = 7.
        int maxCols = Math.max(2, Math.min(powers.size(), (availW + CELL_GAP) / (Math.round(BASE_CELL_W * MIN_FIT) + CELL_GAP)));
        float bestFit = 0f;
        // Best scale reachable with every power on screen, across all column counts from 2 to
        // maxCols.
        for (int c = 2; c <= maxCols; c++) bestFit = Math.max(bestFit, fitFor(c, availW, availH, rowsFor(c)));
        // Among the column counts that reach (nearly) the best fit, pick the one whose grid shape matches the space best.
        cols = 2;
        float want = (float) availW / availH;
        float bestShape = Float.MAX_VALUE;
        for (int c = 2; c <= maxCols; c++) {
            if (fitFor(c, availW, availH, rowsFor(c)) < bestFit - 0.005F) continue;
            // Distance between the grid's base aspect ratio and the available area's ratio; the
            // closest one wins.
            float shape = Math.abs((float) (c * BASE_CELL_W) / (rowsFor(c) * BASE_CELL_H) - want);
            if (shape < bestShape) {
                bestShape = shape;
                cols = c;
            }
        }

        fit = fitFor(cols, availW, availH, rowsFor(cols));
        // Too small to show everything at once: fall back to pages of minimum-size cells.
        boolean paging = fit < MIN_FIT;
        if (paging) cols = maxCols;
        // Removes columns while rounded cell sizes make the grid wider than availW. Without
        // paging, each removed column adds rows and lowers fit; once fit drops below MIN_FIT the
        // loop switches to paging and runs again.
        while (true) {
            // With paging, fit is limited only by the width and a single row's height, and it
            // never goes below MIN_FIT.
            if (paging) fit = Math.max(MIN_FIT, fitFor(cols, availW, availH, 1));
            applyCellSize();
            if (cols > 2 && gridW() > availW) {
                cols--;
                if (!paging) fit = fitFor(cols, availW, availH, rowsFor(cols));
                continue;
            }
            if (paging || !(fit < MIN_FIT)) break;
            paging = true;
        }

        // With paging, this is as many rows as fit above the page-number row; without it, enough
        // rows to hold every power.
        rows = Math.max(1, paging ? (availH - PAGE_ROW_H + CELL_GAP) / (cellH + CELL_GAP) : rowsFor(cols));
        // Ceiling division: 23 powers at 4 columns by 3 rows (12 per page) gives (23 + 11) / 12 =
        // 2 pages.
        pages = Math.max(1, (powers.size() + perPage() - 1) / perPage());
        page = Mth.clamp(page, 0, pages - 1);

        int gridW = gridW();
        int gridH = gridH();
        gridX = width / 2 - gridW / 2;
        // Centres the header, grid and footer as one block vertically, but never lets the grid
        // start above y = 44, so the header stays on screen.
        gridY = Math.max(44, height / 2 - (gridH + HEADER_H + footerH()) / 2 + HEADER_H);
        // Leaves a wider gap when the page row sits between grid and buttons; the cap at height −
        // 26 keeps the 20-high buttons on screen.
        int buttonsY = Math.min(gridY + gridH + (pages > 1 ? 30 : 14), height - 26);
        pageRowY = buttonsY - PAGE_ROW_H;
        countY = (pages > 1 ? pageRowY : buttonsY) - 11;

        Component igniteLabel = xpCost > 0
                ? Component.translatable("awakened.select.confirm", xpCost)
                : Component.translatable("awakened.select.confirm.free");
        // Buttons are laid out around the centre: confirm at −132 to −2, clear at +4 to +58 and
        // cancel at +62 to +132. render widens the panel to at least ±134 so it covers them.
        confirm = Button.builder(igniteLabel, b -> ignite())
                .bounds(width / 2 - 132, buttonsY, 130, 20).build();
        addRenderableWidget(confirm);
        clear = Button.builder(Component.translatable("awakened.select.clear"), b -> clearSelection())
                .bounds(width / 2 + 4, buttonsY, 54, 20).build();
        addRenderableWidget(clear);
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(width / 2 + 62, buttonsY, 70, 20).build());
        if (pages > 1) {
            addRenderableWidget(Button.builder(Component.literal("<"), b -> turnPage(-1))
                    .bounds(width / 2 - 70, pageRowY, 16, 13).build());
            addRenderableWidget(Button.builder(Component.literal(">"), b -> turnPage(1))
                    .bounds(width / 2 + 54, pageRowY, 16, 13).build());
        }
        // Sets the button states from the current selection, which is a field and survives a
        // re-init.
        updateConfirm();
    }

    private void applyCellSize() {
        cellW = Math.round(BASE_CELL_W * fit);
        cellH = Math.round(BASE_CELL_H * fit);
        icon = Math.round(BASE_ICON * fit);
    }

    /**
     * Ceiling division: 10 powers in 3 columns need 4 rows.
     */
    private int rowsFor(int c) {
        return (powers.size() + c - 1) / c;
    }

    /**
     * The scale at which c columns and r rows fill the area after gaps, taking the smaller of the
     * width and height ratios. For example, availW 364 with c = 4 gives 352 / 296 ≈ 1.19, then it
     * is clamped to 1 so cells never grow past base size.
     */
    private float fitFor(int c, int availW, int availH, int r) {
        float w = (float) (availW - (c - 1) * CELL_GAP) / (c * BASE_CELL_W);
        float h = (float) (availH - (r - 1) * CELL_GAP) / (r * BASE_CELL_H);
        return Math.max(0f, Math.min(1f, Math.min(w, h)));
    }

    private int perPage() {
        return cols * rows;
    }

    private int footerH() {
        return pages > 1 ? FOOTER_H + PAGE_ROW_H : FOOTER_H;
    }

    private void turnPage(int delta) {
        // Clears focus so a page button does not keep it; handleKey ignores Enter while any widget
        // is focused.
        setFocused(null);
        if (pages <= 1) return;
        // floorMod wraps around: from page 0 with delta −1 it goes to the last page.
        page = Math.floorMod(page + delta, pages);
        click(1.0F);
    }

    private int gridW() {
        return cols * cellW + (cols - 1) * CELL_GAP;
    }

    private int gridH() {
        return rows * cellH + (rows - 1) * CELL_GAP;
    }

    private void updateConfirm() {
        // Confirm is only enabled at exactly `picks` selections; clear is enabled whenever
        // anything is selected.
        confirm.active = selected.size() == picks;
        if (clear != null) clear.active = !selected.isEmpty();
    }

    private void clearSelection() {
        selected.clear();
        setFocused(null);
        updateConfirm();
    }

    private void ignite() {
        // The Enter key path also reaches here, so the count rule is checked again rather than
        // relying on the button state.
        if (selected.size() != picks) return;
        List<String> ids = new ArrayList<>(picks);
        for (Power p : selected) ids.add(p.id());
        ClientPacketDistributor.sendToServer(new FocusedRerollPayload(offHand, ids));
        onClose();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int gridW = gridW();
        int gridH = gridH();
        // The panel is at least 268 wide around the centre, so it still encloses the button row
        // when the grid is narrow.
        int panelX0 = Math.min(gridX - PANEL_PAD, width / 2 - 134);
        int panelY0 = gridY - HEADER_H;
        int panelX1 = Math.max(gridX + gridW + PANEL_PAD, width / 2 + 134);
        // The bottom edge is the lower of the grid plus footer and the buttons plus 6 px, since
        // buttonsY may have been clamped.
        int panelY1 = Math.max(gridY + gridH + footerH(), confirm.getY() + confirm.getHeight() + 6);
        g.fill(panelX0 - 1, panelY0 - 1, panelX1 + 1, panelY1 + 1, COLOR_PANEL_EDGE);
        g.fill(panelX0, panelY0, panelX1, panelY1, COLOR_PANEL);

        int cx = width / 2;
        g.drawCenteredString(font, title, cx, panelY0 + 9, COLOR_TITLE);
        Component hint = picks == 1
                ? Component.translatable(locked.isEmpty() ? "awakened.select.hint.one" : "awakened.select.hint.one.locked")
                : Component.translatable(locked.isEmpty() ? "awakened.select.hint" : "awakened.select.hint.locked", picks);
        g.drawCenteredString(font, hint, cx, panelY0 + 23, COLOR_DIM);

        // Only the current page's slice is drawn, and each cell is placed by its index relative to
        // the page start.
        int first = page * perPage();
        int last = Math.min(powers.size(), first + perPage());
        for (int i = first; i < last; i++) drawCell(g, powers.get(i), i - first, mouseX, mouseY);

        Component count = Component.translatable("awakened.select.count", selected.size(), picks);
        g.drawCenteredString(font, count, cx, countY, selected.size() == picks ? COLOR_SELECTED : COLOR_DIM);
        if (pages > 1) {
            g.drawCenteredString(font,
                    Component.translatable("awakened.select.page", page + 1, pages),
                    cx, pageRowY + 3, COLOR_DIM);
        }

        // Called last so the buttons draw on top of the panel.
        super.render(g, mouseX, mouseY, partialTick);
    }

    private void drawCell(GuiGraphics g, Power power, int index, int mouseX, int mouseY) {
        // Row-major placement; toggleAt inverts this same formula.
        int x0 = gridX + index % cols * (cellW + CELL_GAP);
        int y0 = gridY + index / cols * (cellH + CELL_GAP);
        // The theme colour's alpha is dropped, and each fill below supplies its own alpha.
        int rgb = power.themeColor() & 0xFFFFFF;
        boolean isLocked = locked.contains(power.id());
        boolean isSelected = selected.contains(power);
        boolean hovered = !isLocked && mouseX >= x0 && mouseX < x0 + cellW && mouseY >= y0 && mouseY < y0 + cellH;
        g.fill(x0 - 1, y0 - 1, x0 + cellW + 1, y0 + cellH + 1, isSelected ? COLOR_SELECTED : COLOR_BORDER);
        g.fill(x0, y0, x0 + cellW, y0 + cellH, COLOR_CELL_BG);
        // Tint the cell with the power's theme colour, stronger when hovered or selected.
        g.fill(x0, y0, x0 + cellW, y0 + cellH, (!hovered && !isSelected ? 0x28000000 : 0x50000000) | rgb);
        g.fill(x0, y0, x0 + cellW, y0 + 2, 0xCC000000 | rgb);

        int ix = x0 + cellW / 2 - icon / 2;
        int iy = y0 + Math.max(3, Math.round(7.0F * fit));
        g.blit(AbilityIcons.of(power), ix, iy, ix + icon, iy + icon, 0.0F, 1.0F, 0.0F, 1.0F);
        // Drawn after the icon so the locked shade dims the icon as well.
        if (isLocked) g.fill(x0, y0, x0 + cellW, y0 + cellH, 0x88060A0E);

        // Shrink the name so it fits inside the cell.
        Component name = power.displayName();
        // The name's scale never exceeds fit and shrinks so that its scaled width fits in cellW −
        // 6. For example, fit 1, cellW 74 and a 100-px name give s = 0.68.
        float s = Math.min(fit, (float) (cellW - 6) / font.width(name));
        int nameCx = x0 + cellW / 2;
        int nameY = y0 + cellH - Math.round(font.lineHeight * s) - 3;
        int color = isLocked ? COLOR_DIM : isSelected ? COLOR_SELECTED : COLOR_TITLE;
        // The push and pop keep the translate and scale limited to this one name.
        g.pose().pushMatrix();
        g.pose().translate(nameCx, nameY);
        g.pose().scale(s, s);
        g.drawCenteredString(font, name, 0, 0, color);
        g.pose().popMatrix();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, and only unhandled clicks are tested against the grid.
        if (super.mouseClicked(event, doubleClick)) return true;
        return toggleAt(event.x(), event.y());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (handleKey(event.key())) return true;
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (pages > 1 && scrollY != 0.0) {
            // Scrolling down (negative scrollY) goes to the next page.
            turnPage(scrollY < 0.0 ? 1 : -1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private boolean handleKey(int key) {
        // 263/262: left/right arrow, 257/335: enter/keypad enter
        if (key == 263 || key == 262) {
            if (pages <= 1) return false;
            turnPage(key == 263 ? -1 : 1);
            return true;
        }
        if (key != 257 && key != 335) return false;
        // With a widget focused, Enter is left to super so it activates that widget instead of
        // confirming.
        if (getFocused() != null) return false;
        if (selected.size() != picks) {
            click(0.5F);
            return true;
        }
        ignite();
        return true;
    }

    private boolean toggleAt(double mouseX, double mouseY) {
        // The cast truncates toward zero, so a point just left of or above the grid still yields
        // 0; the explicit `< gridX` / `< gridY` checks reject those points.
        int col = (int) ((mouseX - gridX) / (cellW + CELL_GAP));
        int row = (int) ((mouseY - gridY) / (cellH + CELL_GAP));
        if (mouseX < gridX || mouseY < gridY || col < 0 || col >= cols || row < 0 || row >= rows) return false;
        // Clicks in the gaps between cells hit nothing.
        if (mouseX - gridX - col * (cellW + CELL_GAP) >= cellW || mouseY - gridY - row * (cellH + CELL_GAP) >= cellH) return false;
        // The page offset plus the row-major slot; the last page can have empty slots, which the
        // bounds check below rejects.
        int index = page * perPage() + row * cols + col;
        if (index >= powers.size()) return false;
        Power power = powers.get(index);
        if (locked.contains(power.id())) {
            click(0.5F);
            return true;
        }
        // remove returns true only if the power was already selected, so clicking a selected cell
        // deselects it.
        if (selected.remove(power)) {
            click(0.8F);
        } else if (selected.size() < picks) {
            selected.add(power);
            click(1.2F);
        } else {
            // The selection is already full, so nothing changes and the low pitch signals the
            // refusal.
            click(0.5F);
        }
        updateConfirm();
        return true;
    }

    /**
     * Pitch tells the player the outcome: 1.2 for add, 0.8 for remove, 0.5 for refused, 1.0 for a
     * page turn. Volume is fixed at 0.5.
     */
    private void click(float pitch) {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), pitch, 0.5F));
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game from pausing while this screen is open.
        return false;
    }
}
