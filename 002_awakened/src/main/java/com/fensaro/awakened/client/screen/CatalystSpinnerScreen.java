package com.fensaro.awakened.client.screen;

import com.fensaro.awakened.client.AbilityIcons;
import com.fensaro.awakened.client.ClientConfig;
import com.fensaro.awakened.core.net.CatalystSpinPayload;
import com.fensaro.awakened.core.net.SkipCatalystSpinPayload;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The Catalyst slot machine: a horizontal reel, an ease-out run, a tick per icon passing the marker,
 * a stop on the awarded power, and a short flare before closing.
 *
 * <p>The awarded power and the seed come from the server; the seed pins the filler of the strip we
 * construct. Any click SKIPS the animation -- we send {@link SkipCatalystSpinPayload}, then snap to
 * the landed result.
 */
public final class CatalystSpinnerScreen extends AwakenedScreen {

    // -- Layout --------------------------------------------------------------------------------
    /** Cell width: generous, with breathing room around the icon. */
    private static final int CELL_W = 40;
    /** Cell height. */
    private static final int CELL_H = 48;
    /** Icon size inside the cell. */
    private static final int ICON = 32;
    /** Odd, so a single cell sits dead-centre under the marker. */
    private static final int MAX_VISIBLE_CELLS = 9;
    /** Padding between the reel and the panel edge. */
    private static final int PANEL_PAD = 12;

    // -- Timing --------------------------------------------------------------------------------
    /** Spin duration. */
    private static final long SPIN_MS = 4600L;
    /** How long the landed result gets before auto-closing (a click closes it early). */
    private static final long RESULT_MS = 2000L;
    /** Screen-flash duration on landing. */
    private static final long FLASH_MS = 450L;
    /** Cubic ease-out -- slow at the end, so the pick decides. */
    private static final float EASE_EXP = 3f;
    /** The strip cell the spin starts at. */
    private static final int START_CELL = 2;
    /**
     * The cell the result lands on -- far along the strip, so the reel scrolls through dozens of
     * off-screen icons (the marker ticks as it crosses each one).
     */
    private static final int LANDING_CELL = 42;
    /** Filler cells past the landing cell -- just enough body to ease out across. */
    private static final int TAIL_CELLS = 6;
    /** Minimum gap between ticks, so a fast reel doesn't spam sounds. */
    private static final long MIN_TICK_GAP_MS = 45L;

    // -- Palette (ARGB) ------------------------------------------------------------------------
    private static final int COLOR_PANEL = 0xF00B0F13;
    private static final int COLOR_PANEL_EDGE = 0xFFB8C6D4;
    private static final int COLOR_BORDER = 0xFF2A3540;
    private static final int COLOR_CELL_BG = 0xFF05080B;
    private static final int COLOR_TITLE = 0xFFE8EEF4;
    private static final int COLOR_DIM = 0xFF7E8B99;
    private static final int COLOR_MARKER = 0xFFFFD978;

    // -- State ---------------------------------------------------------------------------------
    private final Power result;
    /** The reel strip: scattered filler cells, then the awarded power parked at {@link #LANDING_CELL}. */
    private final List<Power> strip;
    /** Sub-cell landing offset, so the pick settles a hair off-centre and looks settled, not dropped. */
    private final float landingJitter;

    private long start;
    private boolean landed;
    private long landedAt;
    /** Last cell the marker crossed -- ticking happens on crossing, not per frame. */
    private int lastCell = Integer.MIN_VALUE;
    private long lastTickAt;
    private boolean skipSent;
    /** Cells that actually fit the panel, recomputed each {@link #init()} so it never clips. */
    private int visibleCells = MAX_VISIBLE_CELLS;

    /** Entry point from the net handler. If the result is unknown or the user opted out, sends the skip and stays closed. */
    public static void open(CatalystSpinPayload payload) {
        Power result = PowerRegistry.get(payload.powerId());
        if (result == null || !ClientConfig.CATALYST_SPINNER.get()) {
            // Unknown power or opted out -- never strand the server waiting on a skip.
            sendSkip();
            return;
        }
        Minecraft.getInstance().setScreen(new CatalystSpinnerScreen(result, payload.seed(), resolvePool(payload.poolIds())));
    }

    /**
     * Rebuild the pool from the sent ids so filler cells are drawn from the same set.
     * Falls back to the full rollable set if fewer than two ids resolve on this client.
     */
    private static List<Power> resolvePool(List<String> poolIds) {
        List<Power> pool = poolIds.stream()
                .map(PowerRegistry::get)
                .filter(Objects::nonNull)
                .toList();
        // A resolved list of zero would hand nextInt a zero bound and throw. A list of one would
        // make every no-repeat reroll fail.
        return pool.size() >= 2 ? pool : List.copyOf(PowerRegistry.rollable());
    }

    private CatalystSpinnerScreen(Power result, long seed, List<Power> pool) {
        super(Component.translatable("awakened.spinner.title"));
        this.result = result;
        // The seed pins the strip's filler and the landing jitter; the winner comes from the server.
        Random random = new Random(seed);
        this.strip = buildStrip(result, random, pool);
        // This lands in [-0.35, 0.35) of a cell, which is up to 14 px either side of the marker at
        // CELL_W 40.
        this.landingJitter = (random.nextFloat() - 0.5f) * 0.7f;
        // The start time is set here rather than in init(), because init() runs again on every
        // resize and the spin must not restart.
        this.start = Util.getMillis();
    }

    /**
     * Scatter filler across the WHOLE range, then drop the awarded power at {@link #LANDING_CELL}.
     */
    private static List<Power> buildStrip(Power result, Random random, List<Power> pool) {
        List<Power> cells = new ArrayList<>();
        // The loop is inclusive, so the strip holds 49 cells (0..48): 42 before the result, and 6
        // after it for the tail.
        int target = LANDING_CELL + TAIL_CELLS;
        for (int i = 0; i <= target; i++) {
            if (i == LANDING_CELL) {
                cells.add(result);
                continue;
            }
            Power pick = pool.get(random.nextInt(pool.size()));
            // No immediate repeats, and keep the cells around the landing cell clear of the result
            // (up to 8 rerolls each).
            boolean nearLanding = Math.abs(i - LANDING_CELL) <= 2;
            // After 8 rerolls the last pick is kept anyway, so a small pool can still show a
            // repeat or the result beside the landing cell.
            int tries = 0;
            // The isEmpty guard covers cell 0, which has no predecessor.
            while (tries < 8 && ((!cells.isEmpty() && pick == cells.get(cells.size() - 1))
                    || (nearLanding && pick == result))) {
                pick = pool.get(random.nextInt(pool.size()));
                tries++;
            }
            cells.add(pick);
        }
        return cells;
    }

    /** Each power's own icon -- drawn as-is, never tinted, coloured, or shaded. */
    private static Identifier iconOf(Power power) {
        return AbilityIcons.of(power);
    }

    @Override
    protected void init() {
        // Fit the strip to the screen width (leaving room for the panel padding) so the rolling
        // reel never runs past the panel. Kept ODD so one cell sits dead-centre.
        int fit = (this.width - 2 * (PANEL_PAD + 12)) / CELL_W;
        if (fit % 2 == 0) {
            fit--;
        }
        // Both bounds are odd, so the clamp keeps the count odd. It also catches the negative fits
        // that very narrow screens produce.
        this.visibleCells = Mth.clamp(fit, 3, MAX_VISIBLE_CELLS);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);

        long now = Util.getMillis();
        // Auto-close is checked before anything is drawn, and the method returns, so a closing
        // frame draws only the base layer.
        if (landed && now - landedAt >= RESULT_MS) {
            onClose();
            return;
        }

        // -- Spin progress + content position ---------------------------------------------------
        float progress = Math.min(1f, (now - start) / (float) SPIN_MS);
        // Cubic ease-out: at progress 0.5, eased is 0.875, so the reel is already near cell 37 of
        // the run from 2 to about 42.
        float eased = 1f - (float) Math.pow(1f - progress, EASE_EXP);
        float targetCell = LANDING_CELL + landingJitter;
        // At eased 1 this is exactly LANDING_CELL + landingJitter, so the final stop carries the
        // jitter.
        float cellPos = START_CELL + (targetCell - START_CELL) * eased;

        if (!landed) {
            if (progress >= 1f) {
                // The frame that lands plays no tick. Once landed is true, neither branch runs
                // again.
                land(now);
            } else {
                tickPassingIcons(now, cellPos, eased);
            }
        }

        // -- Panel + title -----------------------------------------------------------------------
        int cx = this.width / 2;
        int stripW = this.visibleCells * CELL_W;
        int stripX = cx - stripW / 2;
        int stripY = this.height / 2 - CELL_H / 2;
        int panelX0 = stripX - PANEL_PAD;
        int panelY0 = stripY - 34;
        int panelX1 = stripX + stripW + PANEL_PAD;
        int panelY1 = stripY + CELL_H + 44;
        g.fill(panelX0 - 1, panelY0 - 1, panelX1 + 1, panelY1 + 1, COLOR_PANEL_EDGE);
        g.fill(panelX0, panelY0, panelX1, panelY1, COLOR_PANEL);
        g.drawCenteredString(this.font, this.title, cx, panelY0 + 9, COLOR_TITLE);

        // -- Reel box + scrolling strip ----------------------------------------------------------
        g.fill(stripX - 2, stripY - 2, stripX + stripW + 2, stripY + CELL_H + 2, COLOR_BORDER);
        g.enableScissor(stripX, stripY, stripX + stripW, stripY + CELL_H);
        g.fill(stripX, stripY, stripX + stripW, stripY + CELL_H, COLOR_CELL_BG);

        // One extra cell on the left and two on the right, so partly visible cells at the edges
        // still draw. Both ends are clamped to the strip.
        int first = Math.max(0, (int) cellPos - this.visibleCells / 2 - 1);
        int last = Math.min(strip.size() - 1, (int) cellPos + this.visibleCells / 2 + 2);
        for (int i = first; i <= last; i++) {
            // Cell i sits (i - cellPos) cells from the marker. At cellPos 42.2, cell 42 is drawn 8
            // px left of centre.
            int centerX = Math.round(cx + (i - cellPos) * CELL_W);
            drawCell(g, strip.get(i), centerX, stripY, landed && i == LANDING_CELL);
        }

        // Fade the reel edges so cells drain into the panel instead of clipping hard.
        for (int s = 0; s < 4; s++) {
            // Black strips at alpha 160, 120, 80 and 40, each 7 px wide, give a 28 px fade on each
            // side, still inside the scissor.
            int alpha = (160 - s * 40) << 24;
            g.fill(stripX + s * 7, stripY, stripX + (s + 1) * 7, stripY + CELL_H, alpha);
            g.fill(stripX + stripW - (s + 1) * 7, stripY, stripX + stripW - s * 7, stripY + CELL_H, alpha);
        }
        g.disableScissor();

        // Centre marker, flared into a chevron -- "this face wins".
        g.fill(cx - 1, stripY - 5, cx + 1, stripY + CELL_H + 5, COLOR_MARKER);
        for (int s = 0; s < 3; s++) {
            // The chevron rows are 6, 4 and 2 px wide.
            int half = 3 - s;
            g.fill(cx - half, stripY - 5 + s, cx + half, stripY - 4 + s, COLOR_MARKER);
            g.fill(cx - half, stripY + CELL_H + 4 - s, cx + half, stripY + CELL_H + 5 - s, COLOR_MARKER);
        }

        if (landed) {
            renderResult(g, cx, stripY, now);
        } else {
            g.drawCenteredString(this.font, Component.translatable("awakened.spinner.skip"),
                    cx, stripY + CELL_H + 18, COLOR_DIM);
        }
    }

    private void drawCell(GuiGraphics g, Power power, int centerX, int stripY, boolean highlight) {
        int x0 = centerX - CELL_W / 2;
        // The theme's own alpha is masked off so each fill below sets its own.
        int rgb = power.themeColor() & 0xFFFFFF;

        // A soft theme veil so neighbours are identifiable at a glance before they settle.
        g.fill(x0 + 2, stripY + 2, x0 + CELL_W - 2, stripY + CELL_H - 2, 0x40000000 | rgb);
        g.fill(x0 + 2, stripY + 2, x0 + CELL_W - 2, stripY + 4, 0xCC000000 | rgb);

        // Centred icon, drawn as the authored art.
        int ix = centerX - ICON / 2;
        int iy = stripY + (CELL_H - ICON) / 2;
        // UVs 0..1 draw the whole texture across the 32 px square.
        g.blit(iconOf(power), ix, iy, ix + ICON, iy + ICON, 0f, 1f, 0f, 1f);

        if (highlight) {
            int c = 0xFF000000 | rgb;
            g.fill(x0 + 1, stripY + 1, x0 + CELL_W - 1, stripY + 2, c);
            g.fill(x0 + 1, stripY + CELL_H - 2, x0 + CELL_W - 1, stripY + CELL_H - 1, c);
            g.fill(x0 + 1, stripY + 1, x0 + 2, stripY + CELL_H - 1, c);
            g.fill(x0 + CELL_W - 2, stripY + 1, x0 + CELL_W - 1, stripY + CELL_H - 1, c);
        }

        g.fill(x0 + CELL_W - 1, stripY, x0 + CELL_W, stripY + CELL_H, COLOR_BORDER);
    }

    private void renderResult(GuiGraphics g, int cx, int stripY, long now) {
        long since = now - landedAt;
        int rgb = result.themeColor() & 0xFFFFFF;

        // Layered expanding ring -- an ink burst from the landed icon.
        float burst = Math.min(1f, since / 600f);
        int midY = stripY + CELL_H / 2;
        for (int ring = 0; ring < 3; ring++) {
            // Ring scales of 1.2, 1.0 and 0.8 mean ring 0 finishes at 500 ms and ring 1 at 600 ms.
            // Ring 2 stops at 0.8 and stays faintly visible.
            float fr = Math.min(1f, burst * (1.2f - ring * 0.2f));
            int r = (int) (fr * (24 + ring * 12));
            int alpha = (int) ((1f - fr) * (88 - ring * 20));
            // A ring that has finished (alpha 0) or has not yet grown (radius 0) is skipped.
            if (alpha > 0 && r > 0) {
                g.fill(cx - r, midY - r, cx + r, midY + r, (alpha << 24) | rgb);
            }
        }

        // The result name -- scaled up, in the theme colour, set clear under the reel.
        Component name = result.displayName().copy().withStyle(ChatFormatting.BOLD);
        int nameY = stripY + CELL_H + 14;
        float s = 1.5f;
        g.pose().pushMatrix();
        // The name is translated before scaling, so it is centred on cx and the 1.5x grows about
        // that point.
        g.pose().translate(cx, nameY);
        g.pose().scale(s, s);
        g.drawCenteredString(this.font, name, 0, 0, 0xFF000000 | rgb);
        g.pose().popMatrix();
        g.drawCenteredString(this.font, Component.translatable("awakened.spinner.continue"),
                cx, nameY + 18, COLOR_DIM);

        // A quick white screen-flash over everything on landing.
        if (since < FLASH_MS) {
            // The flash alpha falls linearly from 180 to 0 over 450 ms; at 225 ms it is 90.
            int alpha = (int) (180f * (1f - (float) since / FLASH_MS));
            if (alpha > 0) {
                g.fill(0, 0, this.width, this.height, (alpha << 24) | 0xFFFFFF);
            }
        }
    }

    /** Tick each time the marker drifts through a cell, the pitch rising as the reel slows. */
    private void tickPassingIcons(long now, float cellPos, float eased) {
        // Rounding picks the cell whose centre is nearest the marker.
        int cell = Math.round(cellPos);
        if (cell == lastCell) {
            return;
        }
        // lastCell is updated even when the gap check below suppresses the sound, so a muted
        // crossing is never replayed later.
        lastCell = cell;
        if (now - lastTickAt < MIN_TICK_GAP_MS) {
            return;
        }
        lastTickAt = now;
        // Pitch climbs from 0.7 to 1.4 as eased goes from 0 to 1.
        play(SoundEvents.NOTE_BLOCK_HAT.value(), 0.7f + 0.7f * eased, 0.5f);
    }

    private void land(long now) {
        landed = true;
        landedAt = now;
        lastCell = LANDING_CELL;
        play(SoundEvents.PLAYER_LEVELUP, 1.0f, 0.9f);
        play(SoundEvents.NOTE_BLOCK_BELL.value(), 1.4f, 0.8f);
    }

    // -- Skip / dismiss ------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // While spinning, clicking (anywhere) SKIPS: send the skip, then snap the reel to the
        // landed result. After landing, a click closes it.
        return handleClick() || super.mouseClicked(event, doubleClick);
    }

    private boolean handleClick() {
        if (landed) {
            onClose();
        } else {
            sendSkipOnce();
            // Jump the reel straight to done.
            this.start = Util.getMillis() - SPIN_MS;
            land(Util.getMillis());
        }
        // The click is always consumed, so super.mouseClicked never runs on this screen.
        return true;
    }

    @Override
    public void removed() {
        // ESC / any other route away while still spinning -> send the skip.
        if (!landed) {
            sendSkipOnce();
        }
        super.removed();
    }

    private void sendSkipOnce() {
        if (!skipSent) {
            skipSent = true;
            sendSkip();
        }
    }

    private static void sendSkip() {
        // With no connection there is nowhere to send the skip, so it is dropped.
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        }
        ClientPacketDistributor.sendToServer(SkipCatalystSpinPayload.INSTANCE);
    }

    private static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
