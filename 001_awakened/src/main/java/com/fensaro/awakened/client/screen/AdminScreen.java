/*
 * Client admin panel that turns a fixed list of admin actions, plus one set-power row per
 * registered power, into buttons that send an action payload to the server. init builds the rows
 * and lays them out in columns sized to the window. Each button's handler sends the action's
 * ordinal, a power id and an integer argument. render draws the widgets first, then the title and
 * a status line read from the client power state.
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
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Debug/admin panel. Dispatches {@link AdminActionPayload}s to the server.
 *
 * <p>Layout: buttons are packed into vertical COLUMNS that together FILL the available screen
 * height, rather than one row per action in a single column that overflows the bottom once the
 * action count grows. Row definitions (one row = one visual line) live in {@link #buildRows()};
 * {@link #init()} decides how many columns the current window size can fit. {@link #render}
 * draws the title and a status line above the buttons.
 */
public final class AdminScreen extends AwakenedScreen {
    private static final int BUTTON_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 20;
    private static final int GAP = 3;
    private static final int COL_GAP = 8;
    /**
     * Leaves room for the title at y 16 and the status line at y 30.
     */
    private static final int TOP = 44;
    private static final int MARGIN = 4;
    /**
     * The narrowest column the width check allows; the height check alone could ask for more
     * columns than this permits.
     */
    private static final int MIN_COL_WIDTH = 90;

    /** One admin button, before layout. */
    private record Cell(Component label, Button.OnPress onPress) {}

    public AdminScreen() {
        super(Component.translatable("awakened.admin.title"));
    }

    @Override
    protected void init() {
        // Widgets are rebuilt from scratch on every init, so a resize re-fits the columns to the
        // new size.
        List<List<Cell>> rows = buildRows();
        layout(rows);
    }

    /** One list entry per visual line. Multi-cell rows are used for parameterized actions. */
    private List<List<Cell>> buildRows() {
        List<List<Cell>> rows = new ArrayList<>();

        // Each power's id is captured in its own lambda, so every button sets its own power.
        for (Power p : PowerRegistry.all()) {
            String id = p.id();
            rows.add(List.of(new Cell(
                    Component.translatable("awakened.admin.set_power", p.displayName()),
                    b -> send(AdminAction.SET_POWER, id, 0))));
        }
        rows.add(List.of(new Cell(Component.translatable("awakened.admin.reroll"), b -> send(AdminAction.REROLL, "", 0))));
        rows.add(List.of(new Cell(Component.translatable("awakened.admin.clear"), b -> send(AdminAction.CLEAR, "", 0))));
        rows.add(List.of(new Cell(Component.translatable("awakened.admin.refill"), b -> send(AdminAction.REFILL_STAMINA, "", 0))));
        rows.add(List.of(new Cell(Component.translatable("awakened.admin.toggle_infinite"), b -> send(AdminAction.TOGGLE_INFINITE_STAMINA, "", 0))));
        rows.add(List.of(
                new Cell(Component.translatable("awakened.admin.mastery_down"),
                        b -> send(AdminAction.SET_MASTERY, "", Math.max(0, ClientPowerState.get().masteryLevel() - 1))),
                new Cell(Component.translatable("awakened.admin.mastery_up"),
                        b -> send(AdminAction.SET_MASTERY, "", ClientPowerState.get().masteryLevel() + 1)),
                new Cell(Component.translatable("awakened.admin.mastery_up5"),
                        b -> send(AdminAction.SET_MASTERY, "", ClientPowerState.get().masteryLevel() + 5))));
        rows.add(List.of(new Cell(Component.translatable("awakened.admin.grant_xp"), b -> send(AdminAction.GRANT_XP, "", 100))));
        rows.add(List.of(new Cell(Component.translatable("awakened.admin.bleed_self"), b -> send(AdminAction.BLEED_SELF, "", 2))));
        rows.add(List.of(
                new Cell(Component.translatable("awakened.admin.grant_souls_10"),
                        b -> send(AdminAction.GRANT_SOULS, "", 10)),
                new Cell(Component.translatable("awakened.admin.grant_souls_50"),
                        b -> send(AdminAction.GRANT_SOULS, "", 50)),
                new Cell(Component.translatable("awakened.admin.grant_souls_100"),
                        b -> send(AdminAction.GRANT_SOULS, "", 100))));
        rows.add(List.of(
                new Cell(Component.translatable("awakened.admin.grant_souls"),
                        b -> send(AdminAction.GRANT_SOULS, "", 500)),
                new Cell(Component.translatable("awakened.admin.grant_souls_max"),
                        b -> send(AdminAction.GRANT_SOULS, "", 5000)),
                new Cell(Component.translatable("awakened.admin.reset_souls"),
                        b -> send(AdminAction.RESET_SOULS, "", 0))));
        rows.add(List.of(new Cell(Component.translatable("awakened.admin.haunt_self"), b -> send(AdminAction.HAUNT_SELF, "", 0))));
        rows.add(List.of(
                new Cell(Component.translatable("awakened.admin.grant_relic"),
                        b -> send(AdminAction.GRANT_RELIC, "", -1)),
                new Cell(Component.translatable("awakened.admin.grant_belt"), b -> send(AdminAction.GRANT_BELT, "", 0))));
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

        return rows;
    }

    /**
     * Pack {@code rows} into the fewest columns whose per-column height fits the available screen
     * area, then place the cells.
     */
    private void layout(List<List<Cell>> rows) {
        int rowH = BUTTON_HEIGHT + GAP;
        // At least one row is always available. For example, height 240 gives avail 192 and
        // rowsThatFit 8 (rowH 23).
        int avail = Math.max(rowH, height - MARGIN - TOP);
        int rowsThatFit = Math.max(1, avail / rowH);
        // The column count from height alone. For example, 20 rows at 8 per column gives 3
        // columns.
        int cols = Math.max(1, ceilDiv(rows.size(), rowsThatFit));
        // Only use as many columns as the width genuinely supports at MIN_COL_WIDTH.
        int maxColsByWidth = Math.max(1, (width - MARGIN * 2 + COL_GAP) / (MIN_COL_WIDTH + COL_GAP));
        cols = Math.min(cols, maxColsByWidth);
        // Recomputed after the width cap, so the width limit wins: capped columns may hold more
        // rows than rowsThatFit.
        int rowsPerCol = ceilDiv(rows.size(), cols);
        // For example, width 320 with 3 columns gives min(200, 296 / 3) = 98.
        int colWidth = Math.min(BUTTON_WIDTH, (width - MARGIN * 2 - (cols - 1) * COL_GAP) / cols);
        int totalWidth = cols * colWidth + (cols - 1) * COL_GAP;
        // Centres the block of columns. With the figures above, totalWidth is 310 and startX is 5.
        int startX = width / 2 - totalWidth / 2;

        for (int i = 0; i < rows.size(); i++) {
            // Rows fill one column top to bottom before moving to the next.
            int col = i / rowsPerCol;
            int rowInCol = i % rowsPerCol;
            int x = startX + col * (colWidth + COL_GAP);
            int y = TOP + rowInCol * rowH;
            placeRow(rows.get(i), x, y, colWidth);
        }
    }

    /** Place a row's cells side by side, splitting {@code rowWidth} evenly among them. */
    private void placeRow(List<Cell> cells, int x, int y, int rowWidth) {
        int n = cells.size();
        // For example, three cells in 98 px get 30 px each, because integer division leaves the
        // remainder empty on the right.
        int cellWidth = (rowWidth - (n - 1) * GAP) / n;
        for (int i = 0; i < n; i++) {
            Cell cell = cells.get(i);
            int cx = x + i * (cellWidth + GAP);
            addRenderableWidget(Button.builder(cell.label(), cell.onPress())
                    .bounds(cx, y, cellWidth, BUTTON_HEIGHT).build());
        }
    }

    private static int ceilDiv(int a, int b) {
        // Rounds up for positive values; every caller's divisor is at least 1.
        return (a + b - 1) / b;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first, so the title and status text appear on top of them.
        super.render(graphics, mouseX, mouseY, partialTick);

        ClientPowerState state = ClientPowerState.get();
        graphics.drawCenteredString(font, title, width / 2, 16, 0xFFFFE08A);
        String power = state.awakened() ? state.powerId() : "none";
        Component status = Component.translatable("awakened.admin.status",
                power, state.masteryLevel(), state.infiniteStamina() ? "ON" : "off");
        graphics.drawCenteredString(font, status, width / 2, 30, 0xFFAAAAAA);
    }

    private static void send(AdminAction action, String powerId, int intArg) {
        // Only the enum's ordinal goes over the wire, so the order of AdminAction values must
        // match on both sides.
        PacketDistributor.sendToServer(new AdminActionPayload(action.ordinal(), powerId, intArg));
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the panel is open.
        return false;
    }
}
