/*
 * Shows an animated reveal of a rolled power: the strip is rebuilt from the payload's seed, a
 * cubic ease over SPIN_MS slides it under a fixed centre needle, and landing brings sounds, a
 * colour burst and then either an auto-close or the take/keep buttons. The static entry points
 * open, offerClosed and the tick listener share the static unanswered field, which holds a choice
 * payload until the player answers, the server closes it, or the player logs out. Per-screen state
 * such as start, landed, landedAt, answered and skipSent is advanced from render each frame, and
 * only land sets landed. Replies reach the server as SkipCatalystSpinPayload for free spins and as
 * CatalystChoicePayload for re-awakening choices.
 */
package com.fensaro.awakened.client.screen;

import com.fensaro.awakened.client.AbilityIcons;
import com.fensaro.awakened.client.ClientConfig;
import com.fensaro.awakened.core.net.CatalystChoicePayload;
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
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The catalyst spinner: a horizontal strip of power icons that spins fast at first and then ramps
 * down, landing on the rolled power.
 * <p>
 * The strip is built on the client from a seed the server sent alongside the rolled power
 * (see {@link CatalystSpinPayload}). For a re-awakening choice, a "Take X" / "Keep Y" control pair
 * appears below the strip once it lands.
 * <p>
 * A client tick listener reopens a choice that is still unanswered when no screen is shown.
 */
public final class CatalystSpinnerScreen extends AwakenedScreen {
    /** One strip cell, in GUI pixels. */
    private static final int CELL_W = 40;
    /**
     * stripTop centres a strip of this height on the vertical middle of the screen.
     */
    private static final int CELL_H = 48;
    /** Size the ability icons are drawn at. */
    private static final int ICON = 32;
    /** Cap the strip at this many cells even on wide screens. */
    private static final int MAX_VISIBLE_CELLS = 9;
    /** Padding between the strip and the dialog edge. */
    private static final int PANEL_PAD = 12;

    /** Total spin time and how long a landed result stays up before closing (non-choice). */
    private static final long SPIN_MS = 4600L;
    /**
     * Measured from landedAt; render closes a free spin once this much time has passed since
     * landing.
     */
    private static final long RESULT_MS = 2000L;
    /**
     * Length of the full-screen white flash in renderResult, which fades linearly from alpha 180
     * to 0.
     */
    private static final long FLASH_MS = 450L;
    /**
     * Exponent of the ease-out in render, eased = 1 - (1 - progress)^3, so the first half of the
     * spin time covers 87.5% of the distance.
     */
    private static final float EASE_EXP = 3.0f;

    /** The strip index the spin starts from. */
    private static final int START_CELL = 2;
    /** The landing slot, where the real roll is placed. */
    private static final int LANDING_CELL = 42;
    /** Filler cells after the result, so the strip has neighbours on both sides of it. */
    private static final int TAIL_CELLS = 6;
    /** Minimum ms between the tick sounds that accompany the fastest scrolling. */
    private static final long MIN_TICK_GAP_MS = 45L;
    /** Hold the take/keep controls this long after landing, so an eager click can't answer early. */
    private static final long CHOICE_ARM_MS = 1000L;

    /** Height of the take/keep buttons when a re-awakening choice appears under the strip. */
    private static final int CHOICE_BUTTON_H = 20;

    /**
     * Colours are ARGB; the panel is slightly translucent (alpha 0xF0) and the rest are opaque.
     */
    private static final int COLOR_PANEL = 0xF0_0B0F13;
    private static final int COLOR_PANEL_EDGE = 0xFFB8C6D4;
    private static final int COLOR_BORDER = 0xFF2A3540;
    private static final int COLOR_CELL_BG = 0xFF05080B;
    private static final int COLOR_TITLE = 0xFFE8EEF4;
    private static final int COLOR_DIM = 0xFF7E8B99;
    private static final int COLOR_MARKER = 0xFFFFD978;

    /**
     * The rolled power, always placed at LANDING_CELL and named by the take button.
     */
    private final Power result;
    private final Power current; // non-null iff this spin is a re-awakening choice
    /**
     * Built once in the constructor with LANDING_CELL + TAIL_CELLS + 1 = 49 entries, indices 0 to
     * 48.
     */
    private final List<Power> strip;
    /** Per-reveal wobble (in cells) of where the needle stops, so landings aren't all identical. */
    private final float landingJitter;

    /**
     * Spin start in Util.getMillis time; fastForward moves it back by SPIN_MS so progress reads as
     * complete.
     */
    private long start;
    /**
     * Set only by land and never cleared; it gates the buttons, the auto-close and the switch from
     * hint line to result.
     */
    private boolean landed;
    private long landedAt;
    /**
     * Last rounded strip position seen, so each cell crossing gives at most one tick sound.
     */
    private int lastCell = Integer.MIN_VALUE;
    private long lastTickAt;
    /**
     * Keeps it to one skip packet per screen, even when both a click and removed try to send one.
     */
    private boolean skipSent;
    /**
     * Set by a player answer or a server close; onClose refuses to close a choice screen until it
     * is true.
     */
    private boolean answered;

    /** The take/keep controls for a re-awakening choice, revealed under the strip once it lands. */
    private Button take;
    /**
     * Both stay null for a free spin, which is how updateChoiceButtons and render tell the two
     * cases apart.
     */
    private Button keep;
    /** Cells shown at once; set in {@link #init} from the screen width, then read while rendering. */
    private int visibleCells = MAX_VISIBLE_CELLS;

    /** A choice offer still awaiting an answer, reopened once no other screen is shown. */
    private static CatalystSpinPayload unanswered;

    /** Registers the reopen tick and the pending-offer reset. */
    public static void register(IEventBus gameBus) {
        // Runs after every client tick and returns at once while no offer is pending.
        gameBus.addListener(CatalystSpinnerScreen::onClientTick);
        // A pending offer doesn't survive the connection.
        gameBus.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> unanswered = null);
    }

    /** Opens the spinner for an awakening, or tells the server to skip it if there is nothing to show. */
    public static void open(CatalystSpinPayload payload) {
        Power result = PowerRegistry.get(payload.powerId());
        // currentId is looked up only when the payload offers a choice, so for a free spin current
        // stays null.
        Power current = payload.offersChoice() ? PowerRegistry.get(payload.currentId()) : null;
        if (payload.offersChoice() && (result == null || current == null)) {
            // One side of the offer isn't a power this client knows, so the buttons can't name it:
            // answer "keep" right away.
            sendChoice(false);
            return;
        }
        // Reaching this with current null means a free spin; with the spinner disabled it is
        // skipped rather than shown.
        if (result == null || (current == null && !ClientConfig.CATALYST_SPINNER.get())) {
            sendSkip();
            return;
        }
        CatalystSpinnerScreen screen = new CatalystSpinnerScreen(payload, result, current);
        // Only a choice can reach this with the spinner off, because a free spin was already
        // skipped above.
        if (!ClientConfig.CATALYST_SPINNER.get()) {
            // Spinner disabled: show the landed result straight away.
            screen.fastForward();
        }
        // Only a choice is worth reopening if something else closes the screen.
        unanswered = current != null ? payload : null;
        Minecraft.getInstance().setScreen(screen);
    }

    /** The server closed the offer, so the dialog has nothing left to ask. */
    public static void offerClosed() {
        unanswered = null;
        // Only a choice screen is closed here; a free spin on screen keeps running.
        if (Minecraft.getInstance().screen instanceof CatalystSpinnerScreen screen
                && screen.current != null) {
            // answered has to be set first, or onClose treats the choice as still open and refuses
            // to close.
            screen.answered = true;
            screen.onClose();
        }
    }

    /** Reopens an unanswered offer once no screen is shown and the player is alive. */
    private static void onClientTick(ClientTickEvent.Post event) {
        if (unanswered == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The offer waits while any screen is open, while there is no player, or while the player
        // is dead.
        if (mc.screen != null || mc.player == null || !mc.player.isAlive()) {
            return;
        }
        Power result = PowerRegistry.get(unanswered.powerId());
        Power current = PowerRegistry.get(unanswered.currentId());
        if (result == null || current == null) {
            // One side no longer resolves, so there is no offer left to show.
            unanswered = null;
            return;
        }
        // The same seed rebuilds the same strip, and fast-forwarding takes the player straight to
        // the landed result and the arming delay.
        CatalystSpinnerScreen screen = new CatalystSpinnerScreen(unanswered, result, current);
        screen.fastForward();
        mc.setScreen(screen);
    }

    /** The blur pool: the server's own names, or everything rollable if fewer than two resolve. */
    private static List<Power> resolvePool(List<String> poolIds) {
        // Unknown ids resolve to null and are dropped, so three ids with one unknown give a pool
        // of two.
        List<Power> pool = poolIds.stream()
            .map(PowerRegistry::get)
            .filter(Objects::nonNull)
            .toList();
        // With zero or one resolved power the strip would repeat a single icon, so the full
        // rollable list is used instead.
        return pool.size() >= 2 ? pool : List.copyOf(PowerRegistry.rollable());
    }

    private CatalystSpinnerScreen(CatalystSpinPayload payload, Power result, Power current) {
        super(Component.translatable("awakened.spinner.title"));
        this.result = result;
        this.current = current;
        // The strip is rebuilt from the payload's seed rather than sent whole.
        Random random = new Random(payload.seed());
        this.strip = buildStrip(result, random, resolvePool(payload.poolIds()));
        // Stop the needle up to 0.35 cells either side of the landing cell's centre.
        this.landingJitter = (random.nextFloat() - 0.5f) * 0.7f;
        this.start = Util.getMillis();
    }

    /**
     * Builds the strip deterministically from the roll's seed so slot {@link #LANDING_CELL} is the
     * rolled power, while fillers try to avoid repeating their neighbour or the result near it.
     */
    private static List<Power> buildStrip(Power result, Random random, List<Power> pool) {
        List<Power> cells = new ArrayList<>();
        // Indices run from 0 to 48, so the cells after LANDING_CELL give the result TAIL_CELLS
        // neighbours on its right.
        for (int i = 0; i <= LANDING_CELL + TAIL_CELLS; i++) {
            if (i == LANDING_CELL) {
                cells.add(result);
                continue;
            }
            // Each filler takes at least one draw and every re-roll takes another, so the jitter
            // draw depends on how many re-rolls happened.
            Power pick = pool.get(random.nextInt(pool.size()));
            // A filler showing the result right beside the landing cell would make the win ambiguous.
            boolean nearLanding = Math.abs(i - LANDING_CELL) <= 2;
            // A bounded re-roll, so a small pool can't hang the client.
            int tries = 0;
            // After 8 failed re-rolls the last pick is kept even if it matches, so a very small
            // pool can still show repeats.
            while (tries < 8
                    && (!cells.isEmpty() && pick == cells.get(cells.size() - 1)
                        || nearLanding && pick == result)) {
                pick = pool.get(random.nextInt(pool.size()));
                tries++;
            }
            cells.add(pick);
        }
        return cells;
    }

    @Override
    protected void init() {
        // Odd on purpose, so there is a single cell dead centre under the marker.
        int fit = (width - 48) / CELL_W;
        if (fit % 2 == 0) {
            fit--;
        }
        this.visibleCells = Mth.clamp(fit, 3, MAX_VISIBLE_CELLS);
        if (current != null) {
            // A re-awakening choice: "Take X" takes the rolled power, "Keep Y" keeps the current one.
            int cx = width / 2;
            // With 7 cells each button is (280 - 8) / 2 = 136 px wide, never less than 90, and the
            // pair sits 4 px either side of the centre.
            int buttonW = Math.max(90, (visibleCells * CELL_W - 8) / 2);
            int y = choiceButtonsY();
            take = addRenderableWidget(Button
                .builder(
                    Component.translatable("awakened.spinner.take", result.displayName()),
                    b -> answer(true))
                .bounds(cx - buttonW - 4, y, buttonW, CHOICE_BUTTON_H)
                .build());
            keep = addRenderableWidget(Button
                .builder(
                    Component.translatable("awakened.spinner.keep", current.displayName()),
                    b -> answer(false))
                .bounds(cx + 4, y, buttonW, CHOICE_BUTTON_H)
                .build());
            // Applies the hidden and inactive state at once, so the buttons aren't shown before
            // the first render.
            updateChoiceButtons(Util.getMillis());
        }
    }

    private int stripTop() {
        return height / 2 - CELL_H / 2;
    }

    private int choiceButtonsY() {
        // 46 px below the strip leaves room for the result name and the hint line drawn by
        // renderResult.
        return stripTop() + CELL_H + 46;
    }

    /** The take/keep buttons only show once landed, and only work after a short arming delay. */
    private void updateChoiceButtons(long now) {
        if (take == null) {
            return; // a free spin shows only the hint line under the strip
        }
        // Example: landed at t and clicked at t + 600 ms, the buttons ignore it; from t + 1000
        // they respond until one is pressed.
        boolean armed = landed && now - landedAt >= CHOICE_ARM_MS && !answered;
        take.visible = landed;
        keep.visible = landed;
        take.active = armed;
        keep.active = armed;
    }

    private void answer(boolean takeIt) {
        if (answered) {
            return;
        }
        // Set before onClose, which otherwise blocks closing an open choice; it also drops a
        // second press on the other button.
        answered = true;
        // Clearing the pending offer stops the tick listener from reopening it after this screen
        // closes.
        unanswered = null;
        sendChoice(takeIt);
        onClose();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Super first, so the backdrop sits under everything drawn here.
        super.render(g, mouseX, mouseY, partialTick);
        long now = Util.getMillis();
        // A free spin closes itself a moment after landing; a re-awakening waits for the player's pick.
        if (current == null && landed && now - landedAt >= RESULT_MS) {
            onClose();
            return;
        }

        // A cubic ease so the strip sweeps fast and decelerates into the landing cell. The target
        // wobbles slightly (see landingJitter) so each stop lands a fraction of a cell off-centre.
        float progress = Math.min(1f, (now - start) / (float) SPIN_MS);
        // With jitter 0, progress 0.5 gives eased 0.875 and cellPos 2 + 40 * 0.875 = 37; at
        // progress 1 it is exactly 42 plus the jitter.
        float eased = 1f - (float) Math.pow(1f - progress, EASE_EXP);
        float cellPos = START_CELL + (LANDING_CELL + landingJitter - START_CELL) * eased;
        if (!landed) {
            // Landing happens on the first frame whose progress reaches 1, so its exact time
            // depends on frame timing.
            if (progress >= 1f) {
                land(now);
            } else {
                tickPassingIcons(now, cellPos, eased);
            }
        }
        // Runs every frame so the buttons arm as soon as CHOICE_ARM_MS has passed since landing.
        updateChoiceButtons(now);
        int cx = width / 2;
        int stripW = visibleCells * CELL_W;
        int stripX = cx - stripW / 2;
        int stripY = stripTop();

        int panelX0 = stripX - PANEL_PAD;
        // 34 px above the strip leaves space for the title drawn at panelY0 + 9.
        int panelY0 = stripY - 34;
        int panelX1 = stripX + stripW + PANEL_PAD;
        // Extend the bottom to hold the action buttons when a choice is offered, else just under
        // the strip or hint line.
        int panelY1 = current != null ? choiceButtonsY() + CHOICE_BUTTON_H + 10 : stripY + CELL_H + 44;
        if (take != null) {
            // The button pair can be wider than the strip, so span them rather than assume they match it.
            panelX0 = Math.min(panelX0, take.getX() - PANEL_PAD);
            panelX1 = Math.max(panelX1, keep.getX() + keep.getWidth() + PANEL_PAD);
        }
        // The edge colour is filled one pixel larger on every side, and the panel body then covers
        // all but that outline.
        g.fill(panelX0 - 1, panelY0 - 1, panelX1 + 1, panelY1 + 1, COLOR_PANEL_EDGE);
        g.fill(panelX0, panelY0, panelX1, panelY1, COLOR_PANEL);
        g.drawCenteredString(font, title, cx, panelY0 + 9, COLOR_TITLE);

        // Strip frame.
        g.fill(stripX - 2, stripY - 2, stripX + stripW + 2, stripY + CELL_H + 2, COLOR_BORDER);
        // The scissor clips cells that straddle the strip ends, since cell positions are
        // fractional.
        g.enableScissor(stripX, stripY, stripX + stripW, stripY + CELL_H);
        g.fill(stripX, stripY, stripX + stripW, stripY + CELL_H, COLOR_CELL_BG);

        // Only render the cells actually in view. The landing cell gets a bright border in its own
        // colour once landed, so it reads as "the win".
        int first = Math.max(0, (int) cellPos - visibleCells / 2 - 1);
        int last = Math.min(strip.size() - 1, (int) cellPos + visibleCells / 2 + 2);
        for (int i = first; i <= last; i++) {
            // The cell whose index equals cellPos sits exactly on cx, and each index further along
            // moves CELL_W pixels to the right.
            int cellX = Math.round(cx + (i - cellPos) * CELL_W);
            drawCell(g, strip.get(i), cellX, stripY, landed && i == LANDING_CELL);
        }

        // Darkening fade at both ends of the strip.
        for (int s = 0; s < 4; s++) {
            // Four 7-px bands per end with alpha 160, 120, 80 and 40, darkest at the outer edge.
            int a = 160 - s * 40;
            g.fill(stripX + s * 7, stripY, stripX + (s + 1) * 7, stripY + CELL_H, (a << 24) | 0x000000);
            g.fill(stripX + stripW - (s + 1) * 7, stripY, stripX + stripW - s * 7, stripY + CELL_H,
                (a << 24) | 0x000000);
        }
        // Turned off before the needle so it can reach 5 px beyond the strip frame.
        g.disableScissor();

        // The needle reaches above and below the frame, with small arrowheads at both ends.
        g.fill(cx - 1, stripY - 5, cx + 1, stripY + CELL_H + 5, COLOR_MARKER);
        for (int s = 0; s < 3; s++) {
            // Row widths shrink through 6, 4 and 2 px, forming arrowheads that point at the strip
            // from above and below.
            g.fill(cx - (3 - s), stripY - 5 + s, cx + (3 - s), stripY - 4 + s, COLOR_MARKER);
            g.fill(cx - (3 - s), stripY + CELL_H + 4 - s, cx + (3 - s), stripY + CELL_H + 5 - s, COLOR_MARKER);
        }

        if (landed) {
            renderResult(g, cx, stripY, now);
        } else {
            g.drawCenteredString(font, Component.translatable("awakened.spinner.skip"),
                cx, stripY + CELL_H + 18, COLOR_DIM);
        }
        // Widgets drawn last, on top of the panel.
        for (Renderable widget : this.renderables) {
            widget.render(g, mouseX, mouseY, partialTick);
        }
    }

    /** One ticker cell: a faint tint of the power's theme colour under its ability icon. */
    private void drawCell(GuiGraphics g, Power power, int centerX, int stripY, boolean highlight) {
        int x0 = centerX - CELL_W / 2;
        // The theme colour's alpha is dropped so each fill sets its own: 0x40 for the cell tint
        // and 0xCC for the 2-px top stripe.
        int color = power.themeColor() & 0xFF_FFFFFF;
        g.fill(x0 + 2, stripY + 2, x0 + CELL_W - 2, stripY + CELL_H - 2, 0x40_000000 | color);
        g.fill(x0 + 2, stripY + 2, x0 + CELL_W - 2, stripY + 4, 0xCC_000000 | color);
        int ix = centerX - ICON / 2;
        int iy = stripY + (CELL_H - ICON) / 2;
        AbilityIcons.draw(g, power, ix, iy, ICON);
        if (highlight) {
            // The highlight is an opaque 1-px rectangle inset by one pixel, drawn over the tint
            // and icon.
            int border = 0xFF_000000 | color;
            g.fill(x0 + 1, stripY + 1, x0 + CELL_W - 1, stripY + 2, border);
            g.fill(x0 + 1, stripY + CELL_H - 2, x0 + CELL_W - 1, stripY + CELL_H - 1, border);
            g.fill(x0 + 1, stripY + 1, x0 + 2, stripY + CELL_H - 1, border);
            g.fill(x0 + CELL_W - 2, stripY + 1, x0 + CELL_W - 1, stripY + CELL_H - 1, border);
        }
        // A 1-px divider on each cell's right edge separates neighbours.
        g.fill(x0 + CELL_W - 1, stripY, x0 + CELL_W, stripY + CELL_H, COLOR_BORDER);
    }

    private void renderResult(GuiGraphics g, int cx, int stripY, long now) {
        long since = now - landedAt;
        int color = result.themeColor() & 0xFF_FFFFFF;

        // A quick expanding ring of the result colour as it lands.
        float burst = Math.min(1f, since / 600f);
        int midY = stripY + CELL_H / 2;
        for (int ring = 0; ring < 3; ring++) {
            // Factors 1.2, 1.0 and 0.8 make the inner rings finish first; radii grow toward 24, 36
            // and 48 px while alpha falls from 88, 68 and 48.
            float fr = Math.min(1f, burst * (1.2f - ring * 0.2f));
            int r = (int) (fr * (24 + ring * 12));
            int alpha = (int) ((1f - fr) * (88 - ring * 20));
            if (alpha > 0 && r > 0) {
                g.fill(cx - r, midY - r, cx + r, midY + r, (alpha << 24) | color);
            }
        }

        Component name = result.displayName().copy().withStyle(ChatFormatting.BOLD);
        int nameY = stripY + CELL_H + 14;
        // Scaling about the translated origin keeps the enlarged name centred on cx at nameY.
        float s = 1.5f;
        g.pose().pushMatrix();
        g.pose().translate(cx, nameY);
        g.pose().scale(s, s);
        g.drawCenteredString(font, name, 0, 0, 0xFF_000000 | color);
        g.pose().popMatrix();
        g.drawCenteredString(font, Component.translatable(current != null
            ? "awakened.spinner.choice_hint" : "awakened.spinner.continue"),
            cx, nameY + 18, COLOR_DIM);

        // Brief white flash on landing, then it settles.
        if (since < FLASH_MS) {
            // Example: 225 ms after landing gives alpha 180 * 0.5 = 90.
            int a = (int) (180f * (1f - since / (float) FLASH_MS));
            if (a > 0) {
                g.fill(0, 0, width, height, (a << 24) | 0xFFFFFF);
            }
        }
    }

    /**
     * Plays a short tick each time the strip rolls onto a new cell, rising in pitch as the strip
     * decelerates. Ticks closer together than {@link #MIN_TICK_GAP_MS} are dropped.
     */
    private void tickPassingIcons(long now, float cellPos, float eased) {
        // Cell i is centred under the needle at cellPos i, so the rounded value changes just as
        // the needle crosses a boundary between cells.
        int cell = Math.round(cellPos);
        if (cell == lastCell) {
            return;
        }
        // Updated even when the sound is throttled, so a dropped tick isn't replayed on the next
        // frame.
        lastCell = cell;
        if (now - lastTickAt < MIN_TICK_GAP_MS) {
            return;
        }
        lastTickAt = now;
        // Pitch rises from 0.7 at the start to 1.4 as eased reaches 1.
        play(SoundEvents.NOTE_BLOCK_HAT.value(), 0.7f + 0.7f * eased, 0.5f);
    }

    private void land(long now) {
        landed = true;
        landedAt = now;
        // Mark the landing cell as current so it isn't ticked again.
        lastCell = LANDING_CELL;
        // Both sounds start on the same frame, layered as the landing chime.
        play(SoundEvents.PLAYER_LEVELUP, 1.0f, 0.9f);
        play(SoundEvents.NOTE_BLOCK_BELL.value(), 1.4f, 0.8f);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Once a re-awakening choice has landed, clicks go to the buttons only. Otherwise a click
        // skips ahead or closes (see handleClick).
        if (current != null && landed) {
            // Clicks outside the buttons do nothing here, so clicking the strip can't dismiss the
            // choice.
            return super.mouseClicked(event, doubleClick);
        }
        // handleClick always returns true, so on this path super.mouseClicked is never reached.
        return handleClick() || super.mouseClicked(event, doubleClick);
    }

    /** A click mid-spin fast-forwards the spin; on a landed result it closes. */
    private boolean handleClick() {
        if (landed) {
            onClose();
        } else {
            // A click on a choice fast-forwards but sends nothing; the server hears back only
            // through the buttons.
            if (current == null) {
                sendSkipOnce();
            }
            fastForward();
        }
        return true;
    }

    /** Jumps the spin to its end: the result shows on the next frame, no cells sail past. */
    private void fastForward() {
        long now = Util.getMillis();
        // With start SPIN_MS in the past, progress is 1 on every later frame, and since landed is
        // already true, land isn't called again.
        start = now - SPIN_MS;
        land(now);
    }

    @Override
    public void onClose() {
        if (current != null && !answered) {
            // An unanswered choice can't be dismissed; closing only fast-forwards the spin.
            if (!landed) {
                fastForward();
            }
            return;
        }
        super.onClose();
    }

    @Override
    public void removed() {
        // However this free spin is dismissed before landing, tell the server to skip it.
        // A re-awakening needs an explicit choice, so it's never skipped.
        if (!landed && current == null) {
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
        // No connection left to send on, e.g. while leaving a world.
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        }
        ClientPacketDistributor.sendToServer(SkipCatalystSpinPayload.INSTANCE);
    }

    private static void sendChoice(boolean take) {
        // Without a connection the choice is dropped without any message.
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        }
        ClientPacketDistributor.sendToServer(new CatalystChoicePayload(take));
    }

    private static void play(SoundEvent sound, float pitch, float volume) {
        // forUI plays a non-positional sound, so it sounds the same wherever the player stands.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    @Override
    public boolean isPauseScreen() {
        // Don't pause the world behind the reveal.
        return false;
    }
}
