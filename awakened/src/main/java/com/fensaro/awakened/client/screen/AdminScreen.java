/*
 * Builds a button menu with one entry per registered power and a fixed set of test actions, and
 * sends each click to the server as an AdminActionPayload holding an action ordinal, a power id
 * string and an integer argument. init first has buildRows turn the actions into rows of Cells (a
 * label plus a press handler). layout then packs those rows into columns that fit the current
 * window, and placeRow divides each row's width among its cells. render draws the title and a
 * status line from ClientPowerState on every frame.
 */
package com.fensaro.awakened.client.screen;

import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.core.admin.AdminAction;
import com.fensaro.awakened.core.net.AdminActionPayload;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Admin / creative utility menu. Lists every registered power so test powers can be applied from
 * inside the game; every action is sent to the server via {@link AdminActionPayload}.
 *
 * <p>Layout: buttons pack into as many columns as the window width allows (down to ~90px), so
 * growing the power registry never overflows the screen.
 */
public final class AdminScreen extends AwakenedScreen {

    /**
     * BUTTON_WIDTH is the widest a column may get, since layout caps colWidth at this value;
     * narrower windows shrink the columns instead.
     */
    private static final int BUTTON_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 20;
    private static final int GAP = 3;
    private static final int COL_GAP = 8;
    /**
     * TOP is the y of the first button row, which sits below the title drawn at y 16 and the
     * status line drawn at y 30.
     */
    private static final int TOP = 44;
    private static final int MARGIN = 4;
    /**
     * MIN_COL_WIDTH only sets how many columns can fit the width; the columns themselves may end
     * up wider than this.
     */
    private static final int MIN_COL_WIDTH = 90;

    /** A button: its label and what it does when clicked. */
    private record Cell(Component label, Button.OnPress onPress) {}

    public AdminScreen() {
        // Translatable so the title respects the active client language pack.
        super(Component.translatable("awakened.admin.title"));
    }

    @Override
    protected void init() {
        // Rows are rebuilt from the registry each time init runs, so the layout always uses the
        // current width and height.
        List<List<Cell>> rows = buildRows();
        layout(rows);
    }

    private List<List<Cell>> buildRows() {
        List<List<Cell>> rows = new ArrayList<>();

        // Power entries are the registered powers, in registry order (new powers added to the
        // registry appear here automatically).
        for (Power power : PowerRegistry.all()) {
            // The id is copied into a local so the lambda sends that string when clicked, not when
            // the row is built.
            String id = power.id();
            rows.add(List.of(new Cell(
                    Component.translatable("awakened.admin.set_power", power.displayName()),
                    b -> send(AdminAction.SET_POWER, id, 0))));
        }

        // Actions that need no power or amount send an empty id and 0.
        rows.add(List.of(new Cell(Component.translatable("awakened.admin.reroll"),
                b -> send(AdminAction.REROLL, "", 0))));
        rows.add(List.of(new Cell(Component.translatable("awakened.admin.clear"),
                b -> send(AdminAction.CLEAR, "", 0))));
        rows.add(List.of(new Cell(Component.translatable("awakened.admin.refill"),
                b -> send(AdminAction.REFILL_STAMINA, "", 0))));
        rows.add(List.of(new Cell(Component.translatable("awakened.admin.toggle_infinite"),
                b -> send(AdminAction.TOGGLE_INFINITE_STAMINA, "", 0))));

        // Mastery editing for the currently held power.
        rows.add(List.of(
                new Cell(Component.translatable("awakened.admin.mastery_down"),
                        b -> send(AdminAction.SET_MASTERY, "",
                                Math.max(0, ClientPowerState.get().masteryLevel() - 1))),
                new Cell(Component.translatable("awakened.admin.mastery_up"),
                        b -> send(AdminAction.SET_MASTERY, "", ClientPowerState.get().masteryLevel() + 1)),
                new Cell(Component.translatable("awakened.admin.mastery_up5"),
                        b -> send(AdminAction.SET_MASTERY, "", ClientPowerState.get().masteryLevel() + 5))));
        // The integer argument carries the amount: 100 here, and fixed soul amounts in the soul
        // rows below.
        rows.add(List.of(new Cell(Component.translatable("awakened.admin.grant_xp"),
                b -> send(AdminAction.GRANT_XP, "", 100))));
        // Damages the player by 2, for testing.
        rows.add(List.of(new Cell(Component.translatable("awakened.admin.bleed_self"),
                b -> send(AdminAction.BLEED_SELF, "", 2))));

        // Soul currency (summoning).
        rows.add(List.of(
                new Cell(Component.translatable("awakened.admin.grant_souls_10"),
                        b -> send(AdminAction.GRANT_SOULS, "", 10)),
                new Cell(Component.translatable("awakened.admin.grant_souls_50"),
                        b -> send(AdminAction.GRANT_SOULS, "", 50)),
                new Cell(Component.translatable("awakened.admin.grant_souls_100"),
                        b -> send(AdminAction.GRANT_SOULS, "", 100))));
        // The RESET_SOULS button on this row sends 0 and no power id.
        rows.add(List.of(
                new Cell(Component.translatable("awakened.admin.grant_souls"),
                        b -> send(AdminAction.GRANT_SOULS, "", 500)),
                new Cell(Component.translatable("awakened.admin.grant_souls_max"),
                        b -> send(AdminAction.GRANT_SOULS, "", 5000)),
                new Cell(Component.translatable("awakened.admin.reset_souls"),
                        b -> send(AdminAction.RESET_SOULS, "", 0))));
        rows.add(List.of(new Cell(Component.translatable("awakened.admin.haunt_self"),
                b -> send(AdminAction.HAUNT_SELF, "", 0))));
        // This row and the spawn rows hold two buttons each, so placeRow splits the column width
        // in half for them.
        rows.add(List.of(new Cell(Component.translatable("awakened.admin.grant_relic"),
                b -> send(AdminAction.GRANT_RELIC, "", -1)),
                new Cell(Component.translatable("awakened.admin.grant_belt"),
                b -> send(AdminAction.GRANT_BELT, "", 0))));
        rows.add(List.of(
                new Cell(Component.translatable("awakened.admin.spawn_suppressor"),
                        b -> send(AdminAction.SPAWN_SUPPRESSOR, "", 0)),
                new Cell(Component.translatable("awakened.admin.spawn_stalker"),
                        b -> send(AdminAction.SPAWN_STALKER, "", 0))));
        rows.add(List.of(
                new Cell(Component.translatable("awakened.admin.spawn_enforcer"),
                        b -> send(AdminAction.SPAWN_ENFORCER, "", 0)),
                new Cell(Component.translatable("awakened.admin.spawn_overseer"),
                        b -> send(AdminAction.SPAWN_OVERSEER, "", 0))));
        rows.add(List.of(
                new Cell(Component.translatable("awakened.admin.spawn_arbiter"),
                        b -> send(AdminAction.SPAWN_ARBITER, "", 0)),
                new Cell(Component.translatable("awakened.admin.spawn_sentinel"),
                        b -> send(AdminAction.SPAWN_SENTINEL, "", 0))));
        // The list holds the power rows followed by 14 fixed rows, so a registry of 4 powers gives
        // 18 rows.
        return rows;
    }

    /** Pack rows into balanced columns that fit the screen, then place them. */
    private void layout(List<List<Cell>> rows) {
        // A button plus the gap below it.
        int rowH = BUTTON_HEIGHT + GAP;
        // avail is at least one row height, so even a very short window lays out one row per
        // column instead of dividing by zero later.
        int avail = Math.max(rowH, height - MARGIN - TOP);
        int rowsThatFit = Math.max(1, avail / rowH);
        // Fewest columns that can fit every row…
        int cols = Math.max(1, ceilDiv(rows.size(), rowsThatFit));
        // …but never more columns than the width can hold at MIN_COL_WIDTH.
        int maxColsByWidth = Math.max(1, (width - 2 * MARGIN + COL_GAP) / (MIN_COL_WIDTH + COL_GAP));
        cols = Math.min(cols, maxColsByWidth);
        // rowsPerCol is recomputed from the final column count so columns come out even. With
        // height 240 (8 rows fit), 18 rows and 3 columns, each column gets 6 rows instead of 8, 8
        // and 2.
        int rowsPerCol = ceilDiv(rows.size(), cols);

        // Worked example: width 320 and 3 columns give (320-8-16)/3 = 98, below the 200 cap.
        int colWidth = Math.min(BUTTON_WIDTH, (width - 2 * MARGIN - (cols - 1) * COL_GAP) / cols);
        int totalWidth = cols * colWidth + (cols - 1) * COL_GAP;
        // Centres the block: 3*98 + 16 = 310 wide, so startX is 160 - 155 = 5.
        int startX = width / 2 - totalWidth / 2;

        for (int i = 0; i < rows.size(); i++) {
            // Rows are filled column by column, so with 6 rows per column, row 7 is the first row
            // of the second column.
            int col = i / rowsPerCol;
            int rowInCol = i % rowsPerCol;
            int x = startX + col * (colWidth + COL_GAP);
            int y = TOP + rowInCol * rowH;
            placeRow(rows.get(i), x, y, colWidth);
        }
    }

    /** Size a row's buttons to fit the column width (so tall lists + multi-button rows can't overlap). */
    private void placeRow(List<Cell> cells, int x, int y, int rowWidth) {
        int n = cells.size();
        // Integer division drops leftover pixels: a 98-wide row with 3 cells gets (98-6)/3 = 30
        // per cell, which leaves 2 pixels unused on the right.
        int cellWidth = (rowWidth - (n - 1) * GAP) / n;
        for (int i = 0; i < n; i++) {
            Cell cell = cells.get(i);
            int cx = x + i * (cellWidth + GAP);
            addRenderableWidget(Button.builder(cell.label(), cell.onPress())
                    .bounds(cx, y, cellWidth, BUTTON_HEIGHT)
                    .build());
        }
    }

    /**
     * Ceiling division for positive ints: 18 and 8 give (18+7)/8 = 3. Both callers pass a divisor
     * of at least 1.
     */
    private static int ceilDiv(int a, int b) {
        return (a + b - 1) / b;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        ClientPowerState state = ClientPowerState.get();
        graphics.drawCenteredString(font, title, width / 2, 16, 0xFFFFE08A);
        // When the player is not awakened, the status line shows "none" instead of whatever power
        // id the state holds.
        String power = state.awakened() ? state.powerId() : "none";
        Component status = Component.translatable("awakened.admin.status",
                power, state.masteryLevel(), state.infiniteStamina() ? "ON" : "off");
        graphics.drawCenteredString(font, status, width / 2, 30, 0xFFAAAAAA);
    }

    private static void send(AdminAction action, String powerId, int intArg) {
        // Only the enum ordinal goes over the wire, so the receiver must decode it with the same
        // AdminAction order. Reordering the enum changes which action each button triggers.
        ClientPacketDistributor.sendToServer(new AdminActionPayload(action.ordinal(), powerId, intArg));
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the menu is open.
        return false;
    }
}
