package com.fensaro.awakened.client.screen;

import com.fensaro.awakened.client.AwakenedKeybinds;
import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.client.HudText;
import com.fensaro.awakened.client.screen.card.CardChrome;
import com.fensaro.awakened.client.screen.card.CardGfx;
import com.fensaro.awakened.client.screen.card.CardHits;
import com.fensaro.awakened.client.screen.card.CardStyle;
import com.fensaro.awakened.content.command.CommandConfig;
import com.fensaro.awakened.content.command.CommandCost;
import com.fensaro.awakened.content.command.CommandData;
import com.fensaro.awakened.content.command.CommandPower;
import com.fensaro.awakened.content.command.CommandPresets;
import com.fensaro.awakened.content.command.CommandSentences;
import com.fensaro.awakened.content.command.Rule;
import com.fensaro.awakened.content.command.RuleSlot;
import com.fensaro.awakened.content.command.RuleToggleAbility;
import com.fensaro.awakened.content.command.vocab.Clash;
import com.fensaro.awakened.content.command.vocab.Effect;
import com.fensaro.awakened.content.command.vocab.Target;
import com.fensaro.awakened.content.command.vocab.TargetKind;
import com.fensaro.awakened.content.command.vocab.Trigger;
import com.fensaro.awakened.content.command.vocab.Vocabulary;
import com.fensaro.awakened.content.command.vocab.Word;
import com.fensaro.awakened.core.net.ActivateAbilityPayload;
import com.fensaro.awakened.core.net.CommandRenamePayload;
import com.fensaro.awakened.core.net.CommandRulePayload;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The Command rule editor: each slot is a sentence whose blanks are chips,
 * and a word chip opens a card of words to pick from. Number chips step up
 * on click, down on right-click, either way on the wheel, and by five with
 * shift.
 */
public final class CommandRulesScreen extends AwakenedScreen {

    private static final int PANEL_W = 456;
    private static final int PAD = 14;

    private static final int SCREEN_MARGIN = 8;

    /** Geometry shared by layout and render. */
    private static final int LINE = 10;
    private static final int HEAD_TO_BAR = 6;
    private static final int BAR_H = 9;
    /** The head's full reserved height. */
    private static final int HEAD_H = 51;
    private static final int HEAD_TO_SLOT = 7;
    /** Runway above the sentence on every slot. */
    private static final int SLOT_TOP = 1;
    /** The sentence row: tall enough for the scaled chips. */
    private static final int SENTENCE_H = 20;
    private static final int ROW_TO_META = 2;
    private static final int META_H = 9;
    private static final int SLOT_GAP = 6;

    /** A slot's resting depth: one line of sentence, the meta line under it. */
    private static final int SLOT_BODY_H =
            SLOT_TOP + SENTENCE_H + ROW_TO_META + META_H;
    /** A locked slot asks only for the line that names the mastery it waits on. */
    private static final int LOCKED_BODY_H = LINE + 2;
    private static final int FOOT_GAP = 6;
    private static final int BOTTOM = 6;

    /** Column the numerals write into, left of the text. */
    private static final int GUTTER = 16;
    /** Gap between a numeral and its text column. */
    private static final int NUMERAL_INSET = 4;
    /** Width of the running slot's live bar, hugging the sentence's left edge. */
    private static final int LIVE_BAR_W = 2;

    /** Smallest scale the sentence type may be drawn at; past it, long words
     *  are clipped instead. */
    private static final float CHIP_SCALE_MIN = 1.0f;

    /** Height of the word and number chips. */
    private static final int CHIP_H = 16;
    /** Horizontal padding inside a chip. */
    private static final int CHIP_PAD = 3;
    /** Gap between two chips. */
    private static final int CHIP_GAP = 4;
    /** Largest scale the sentence type is drawn at. */
    private static final float CHIP_SCALE_MAX = 1.25f;

    /** Height of the small buttons: switch, decree, name. */
    private static final int BTN_H = 12;
    private static final int LANE_GAP = 6;

    /** Width of the stamina glyph beside a cost. */
    private static final int GLYPH_W = 5;

    /* The card: a heading, the options flowing left to right in columns, and
     * a footer describing the hovered option. */
    private static final int CARD_PAD = 8;
    private static final int CARD_ROW_H = LINE + 1;
    private static final int CARD_COL_GAP = 6;
    /** Most option columns the card lays out. */
    private static final int CARD_MAX_COLS = 5;
    /** Fewest option rows the column layout plans for. */
    private static final int CARD_MIN_ROWS = 6;
    private static final int CARD_EDGE = 4;
    /** Narrowest the card's inner area is drawn. */
    private static final int CARD_MIN_INNER_W = 240;
    /** The description under the grid takes between these many lines. */
    private static final int CARD_FOOT_MIN_LINES = 2;
    private static final int CARD_FOOT_MAX_LINES = 4;
    /** Row spacing of the description lines under the card's grid. */
    private static final int CARD_FOOT_LINE_H = LINE - 1;

    /* The palette. */
    private static final int ACCENT = CardStyle.band(0xFFE8B84A);
    private static final int INK1 = 0xFFEDE8DF;
    private static final int SETTLED = 0xFFC9C3B8;
    private static final int INK2 = 0xFFA9A39A;
    private static final int INK3 = 0xFFA39E96;
    private static final int ERROR = 0xFFE58A78;
    /** Scrim drawn behind the open card. */
    private static final int CARD_DIM = 0x99000000;

    /** The blanks a sentence can hold. */
    private enum Blank {
        TARGET,
        EFFECT,
        TRIGGER,
        LEVEL,
        RADIUS,
        SECONDS;

        /**
         * Only these three blanks are stepped, scrubbed and typed into.
         */
        boolean number() {
            return this == LEVEL || this == RADIUS || this == SECONDS;
        }
    }

    /** What a click on a hit does. */
    private enum Act {
        PICK,
        PICK_WORD,
        PICK_REFUSED,
        NUMBER_UP,
        DECREE,
        REVERT,
        CLEAR,
        CLEAR_YES,
        CLEAR_NO,
        SWITCH,
        PRESET,
        STARTERS,
        NAME
    }

    private enum ChipState {
        EMPTY,
        FILLED,
        LOCKED,
        BAD
    }

    /** One clickable box laid out this frame. */
    private record Hit(int x0, int y0, int x1, int y1, Act act, int slot, @Nullable Blank blank, String id) {
        /**
         * Edges count as inside.
         */
        boolean has(int mx, int my) {
            return mx >= x0 && mx <= x1 && my >= y0 && my <= y1;
        }
    }

    /** The sentence's columns, shared across every slot. */
    private enum Col {
        SUBJECT,
        VERB,
        LEVEL,
        WITHIN,
        RADIUS,
        FOR,
        SECONDS,
        TRIGGER
    }

    /** One piece of a sentence: a word chip, a number chip, or plain text. */
    private record Piece(PieceKind kind, Col col, String text, String hint, @Nullable Blank blank, Act act,
                         ChipState state) {}

    private enum PieceKind {
        CHIP,
        NUMBER,
        TEXT
    }

    private static final CardHits NO_HITS = new CardHits();

    /** Every clickable thing laid out this frame. */
    private final List<Hit> hits = new ArrayList<>();
    private final List<Hit> cardHits = new ArrayList<>();
    /** The working copy of each slot. */
    private final Rule[] draft = new Rule[5];
    /** What the server last sent back, to notice pushes while we edit. */
    private final Rule[] known = new Rule[5];

    /** Open card: which blank, which slot. Null blank == closed. */
    private @Nullable Blank pickerBlank;
    /**
     * -1 when no card is open.
     */
    private int pickerSlot = -1;
    private int pickerScroll;
    /** Option rows the card showed last frame, so the keys scroll by the same amount. */
    private int cardVisibleRows = CARD_MIN_ROWS;
    /** Keyboard cursor inside the open card. */
    private int pickerIndex;
    /** The open card's anchor chip, captured while the row renders. */
    private int cardAnchorX, cardAnchorY, cardAnchorW;
    private boolean cardAnchorSeen;
    /** The drawn card's edges, for the whole-card click test. */
    private int cardX0, cardY0, cardX1, cardY1;

    /** Slot and blank that typing and the arrow keys act on. */
    private int focusSlot;
    private @Nullable Blank focusBlank = Blank.TARGET;

    /** A slot armed for clearing, awaiting yes or no. */
    private int pendingClear = -1;
    /** Whether the starter shelf is unfolded; shared across slots and opens. */
    private static boolean startersOpen = false;
    /**
     * Height of the starter toggle row and of each starter row.
     */
    private static final int STARTER_ROW = 14;
    private String numberBuffer = "";

    /** The slot being named, and what has been typed into its name so far. */
    private int namingSlot = -1;
    private String nameBuffer = "";

    /** Names we sent that the data has not caught up with yet. */
    private final String[] sentNames = new String[5];
    /** The card's type-to-filter text. */
    private String filter = "";
    /** A number blank held by the left button. */
    private @Nullable Blank dragBlank;
    /**
     * -1 when no drag is in progress.
     */
    private int dragSlot = -1;
    private int dragStartX;
    private int dragStartValue;

    private @Nullable String note;
    private int noteTicks;
    /** A short highlight on the slot just decreed. */
    private int flashSlot = -1;
    private int flashTicks;

    /** Scale the panel is drawn at this frame, and the point it shrinks about. */
    private float uiScale = 1.0f;
    private int uiPivotX;
    private int uiPivotY;

    private boolean onLimitReached;
    private int maxOn = 1;

    public CommandRulesScreen() {
        super(Component.translatable("awakened.command.screen.title"));
    }

    /* The world keeps running while the editor is open. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        super.init();
        // Each init starts at scale 1 about the screen centre. render derives the real scale on
        // the first frame.
        uiScale = 1f;
        uiPivotX = this.width / 2;
        uiPivotY = this.height / 2;
    }

    @Override
    public void tick() {
        super.tick();
        // The note clears on the tick its counter reaches zero. 60 ticks show it for three
        // seconds.
        if (noteTicks > 0 && --noteTicks == 0) {
            note = null;
        }
        if (flashTicks > 0) {
            flashTicks--;
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        super.render(g, mouseX, mouseY, partial);
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        CommandData rules = CommandData.of(minecraft.player);
        syncDrafts(rules);
        int mastery = mastery();
        maxOn = CommandPower.maxOn(mastery);
        onLimitReached = rules.atOnLimit(maxOn);

        // Derived height: a 36 px head (2 + 32 + 2), the gap and bar, the slots, then the foot.
        // With all five slots unlocked, slotsHeight is 5 * 32 + 4 * 6 = 184, so bareH = 36 + 6 + 9
        // + 7 + 184 + 6 + 6 = 254.
        int bareH = 2 + 32 + 2 + HEAD_TO_BAR + BAR_H + HEAD_TO_SLOT + slotsHeight(mastery) + FOOT_GAP + BOTTOM;

        /* When the panel is taller or wider than the screen it is scaled down
         * as a whole. */
        uiScale = Math.min(1f, Math.min(
                (this.height - SCREEN_MARGIN * 2) / (float) bareH,
                (this.width - SCREEN_MARGIN * 2) / (float) PANEL_W));
        // Example: a 427 x 240 screen gives min((240 - 16) / 254, (427 - 16) / 456) = min(0.882,
        // 0.901) = 0.882. uiScale never exceeds 1, so the panel never grows.
        boolean scaled = uiScale < 1f;
        int x = (this.width - PANEL_W) / 2;
        // The panel's top never rises above the margin. When the panel is taller than the screen,
        // the scale about the pivot brings it back into view.
        int y = Math.max(SCREEN_MARGIN, (this.height - bareH) / 2);
        // The cursor rides in canvas space, where the hits live.
        int rawMouseX = mouseX;
        int rawMouseY = mouseY;
        // Every hit is recorded in canvas coordinates, so the pointer is mapped into the same
        // space before any hover test. The raw values are kept for the tooltip, which is flushed
        // after the pose is popped, in screen space.
        mouseX = unscale(mouseX, uiPivotX);
        mouseY = unscale(mouseY, uiPivotY);
        if (scaled) {
            // Scales about the pivot: translate to it, scale, translate back. The same pivot must
            // be used by unscale, or clicks and drawing drift apart.
            g.pose().pushMatrix();
            g.pose().translate(uiPivotX, uiPivotY);
            g.pose().scale(uiScale, uiScale);
            g.pose().translate(-uiPivotX, -uiPivotY);
        }
        CardGfx gfx = new CardGfx(g, this.font, NO_HITS, ACCENT, mouseX, mouseY, uiScale);
        CardChrome.face(gfx, x, y, PANEL_W, bareH);
        // Hit lists are rebuilt on every frame. Input between frames tests against the boxes drawn
        // last frame.
        hits.clear();
        cardHits.clear();
        // Cleared here and set only by drawWordChip when it draws the chip that owns the open
        // card. The check after the slots relies on that.
        cardAnchorSeen = false;

        int cx = x + PAD;
        int cw = PANEL_W - PAD * 2;

        drawBand(gfx, rules, x, y, mouseX, mouseY);
        int cy = y + 2 + 32 + 2 + HEAD_TO_BAR;
        drawBudget(g, rules, mastery, cx, cy, cw, mouseX, mouseY);
        cy += BAR_H + HEAD_TO_SLOT;

        /* One grid for all five slots, so the chip columns line up. */
        Grid grid = buildGrid(rules, mastery, cx + GUTTER, cx + cw);
        // The slots must be drawn before the card. drawSlot records the anchor chip's position,
        // which drawCard reads.
        for (int slot = 0; slot < 5; slot++) {
            drawSlot(g, rules.slot(slot), slot, mastery, grid, cx, cy, cw, mouseX, mouseY);
            int bodyH = slotBodyHeight(slot, mastery);
            if (slot < 4) {
                gfx.rule(cx, cy + bodyH + SLOT_GAP / 2, cw);
            }
            cy += bodyH + SLOT_GAP;
        }
        CardChrome.frame(gfx, x, y, PANEL_W, bareH);

        // The open card belongs to the chip that opened it; if that chip was
        // not drawn this frame, close the card.
        if (pickerBlank != null && !cardAnchorSeen) {
            closeCard();
        }
        if (pickerBlank != null) {
            // The scrim covers the whole visible canvas, not just the panel.
            g.nextStratum();
            // The scrim's corners are the screen corners mapped into canvas space, so once the
            // pose is scaled it still covers the whole window.
            g.fill(unscale(0, uiPivotX), unscale(0, uiPivotY),
                    unscale(this.width, uiPivotX), unscale(this.height, uiPivotY), CARD_DIM);
            drawCard(g, mastery, x, mouseX, mouseY);
        }
        if (scaled) {
            g.pose().popMatrix();
        }

        // Tooltips are queued while drawing and flushed once, after everything else, so they sit
        // above the card.
        GuiPanels.flushTooltip(g, this.font, rawMouseX, rawMouseY);
    }

    private static int slotBodyHeight(int slot, int mastery) {
        // A locked slot takes LOCKED_BODY_H (12 px) in place of the full 32 px body.
        return mastery >= CommandPower.slotUnlockLevel(slot) ? SLOT_BODY_H : LOCKED_BODY_H;
    }

    private static int slotsHeight(int mastery) {
        int h = 0;
        for (int slot = 0; slot < 5; slot++) {
            h += slotBodyHeight(slot, mastery) + SLOT_GAP;
        }
        // One gap fewer than slots: five unlocked slots give 5 * 38 - 6 = 184.
        return h - SLOT_GAP;
    }

    /** The title band: the title on the left, the held-stamina caption and the
     *  live-rule count on the right. */
    private void drawBand(CardGfx gfx, CommandData rules, int x, int y, int mx, int my) {
        CardChrome.title(gfx, Component.translatable("awakened.command.screen.title"), x + PAD, y);

        int qy = CardChrome.buttonY(y);
        int ink = CardStyle.titleInk(gfx.band);
        int right = x + PANEL_W - PAD;
        float max = ClientPowerState.get().staminaMax();
        String caption = Component.translatable(
                "awakened.command.screen.budget_caption",
                Math.round(held(rules, max)), Math.round(max)).getString();
        gfx.textRight(caption, right, qy + 1, ink);

        /* The count of rules switched on; bold once the limit is reached, with
         * the limit explained on hover. */
        String count = Component.translatable(
                "awakened.command.screen.on_count", rules.onCount(), maxOn).getString();
        int countW = onLimitReached ? gfx.widthBold(count) : this.font.width(count);
        if (onLimitReached) {
            gfx.textBold(count, right - countW, qy + LINE + 1, ink);
        } else {
            gfx.text(count, right - countW, qy + LINE + 1, ink);
        }
        if (hovering(mx, my, right - countW, qy + LINE, countW, LINE)) {
            // Counts the unlocked slots for the tooltip, next to the on-limit.
            int open = 0;
            for (int slot = 0; slot < 5; slot++) {
                if (mastery() >= CommandPower.slotUnlockLevel(slot)) {
                    open++;
                }
            }
            GuiPanels.queueTooltip(this.font, Component.translatable(
                    "awakened.command.screen.on_limit_tip", maxOn, open), 200);
        }
    }

    /** Stamina held by rules: the synced figure or the rules' own total,
     *  whichever is larger, kept within the maximum. */
    private static float held(CommandData rules, float max) {
        float synced = ClientPowerState.get().staminaLocked();
        // Takes the larger of the synced figure and the rules' own total, then clamps to 0..max.
        // With synced 30, total 42 and max 40 it returns 40.
        return Math.max(0, Math.min(max, Math.max(synced, rules.lockedTotal())));
    }

    /** The budget bar: held stamina in solid fill, a notch at each live rule's
     *  end, and the edited rule's price as a ghost segment. */
    private void drawBudget(GuiGraphics g, CommandData rules, int mastery,
                            int cx, int cy, int cw, int mx, int my) {
        float max = ClientPowerState.get().staminaMax();
        float locked = held(rules, max);

        g.fill(cx, cy, cx + cw, cy + BAR_H, 0xFF141210);
        int ix = cx + 2;
        int iw = cw - 4;

        // The fill is a share of the 424 px inner width (428 - 4). With 20 held of 80 that is
        // round(424 * 0.25) = 106 px. With no maximum nothing is filled.
        int fw = max > 0f ? Math.round(iw * GuiPanels.clamp01(locked / max)) : 0;
        if (fw > 0) {
            g.fill(ix, cy + 2, ix + fw, cy + BAR_H - 2, ACCENT);
            /* The fill's top sheen. */
            g.fill(ix, cy + 2, ix + fw, cy + 3, GuiPanels.lighten(ACCENT, 0.3f));
        }

        /* A notch at the end of each live rule's share of the fill. */
        if (max > 0f) {
            float run = 0f;
            for (int slot = 0; slot < 5; slot++) {
                RuleSlot stored = rules.slot(slot);
                if (!stored.on() || stored.held() <= 0f) {
                    continue;
                }
                // The running total is capped at max, so no notch is drawn past the end of the
                // bar.
                run = Math.min(max, run + stored.held());
                int edge = ix + Math.round(iw * (run / max));
                g.fill(edge - 1, cy + 2, edge, cy + BAR_H - 2, 0xFF141210);
            }

            drawGhostSegment(g, rules, mastery, ix, cy, iw, max, locked);
        }
        if (hovering(mx, my, cx, cy, cw, BAR_H)) {
            GuiPanels.queueTooltip(this.font, Component.translatable("awakened.command.screen.budget_tip"), 200);
        }
    }

    /** The edited rule's price, drawn after what the other rules hold; red
     *  when it exceeds the maximum. */
    private void drawGhostSegment(GuiGraphics g, CommandData rules, int mastery,
                                  int cx, int cy, int cw, float max, float locked) {
        /* The focused slot if its draft differs from the server's, else the
         * first slot whose draft does. */
        int slot = editedSlot(rules);
        if (slot < 0) {
            return;
        }
        Rule rule = draft[slot];
        int points = CommandCost.points(rule, mastery);
        if (points <= 0) {
            return;
        }
        RuleSlot stored = rules.slot(slot);
        /* What the other rules hold: the locked points minus this slot's own. */
        float base = Math.max(0f, locked - (stored.on() ? stored.held() : 0f));
        // Red only when the price alone exceeds the maximum. A price that merely runs past what
        // the other rules leave is drawn clipped at the bar's end in the accent colour.
        boolean fits = max <= 0f || points <= max;
        // Example: with base 30, points 15, max 100 and cw 424 the segment spans 127 to 191 px.
        // max is above zero here, because the caller runs this only in that case.
        int x0 = cx + Math.round(cw * Math.min(1f, base / max));
        int x1 = cx + Math.min(cw, Math.round(cw * Math.min(1f, (base + points) / max)));
        // A price too small to reach a pixel still shows as a 1 px segment.
        if (x1 <= x0) {
            x1 = x0 + 1;
        }
        int colour = fits ? ACCENT : ERROR;
        g.fill(x0, cy + 2, x1, cy + BAR_H - 2, GuiPanels.withAlpha(colour, 85));
        GuiPanels.outline(g, x0, cy, x1 - x0, BAR_H, colour);
    }

    private int editedSlot(CommandData rules) {
        // The focused slot wins when its draft has changed. Otherwise the first changed slot in
        // order is used, and -1 means no slot has changed.
        if (focusSlot >= 0 && focusSlot < 5 && draft[focusSlot] != null && !draft[focusSlot].isEmpty()
                && !draft[focusSlot].equals(rules.slot(focusSlot).rule())) {
            return focusSlot;
        }
        for (int slot = 0; slot < 5; slot++) {
            if (draft[slot] != null && !draft[slot].isEmpty() && !draft[slot].equals(rules.slot(slot).rule())) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * One slot: the numeral in the gutter, the sentence, the switch at the
     * right edge, and the meta line under them. A locked slot shows only the
     * mastery it waits on.
     */
    private void drawSlot(GuiGraphics g, RuleSlot stored, int slot, int mastery,
                          Grid grid, int cx, int cy, int cw, int mx, int my) {
        int unlock = CommandPower.slotUnlockLevel(slot);
        boolean unlocked = mastery >= unlock;
        int right = cx + cw;
        boolean running = unlocked && stored.on();
        int bodyH = slotBodyHeight(slot, mastery);
        boolean rowHover = hovering(mx, my, cx, cy, cw, bodyH);
        if (rowHover) {
            g.fill(cx - 4, cy, right + 4, cy + bodyH, 0xFF363330);
        }
        /* A fading highlight on the slot just decreed. */
        if (flashSlot == slot && flashTicks > 0) {
            // The highlight fades with the flash: alpha 6 + 10 * 3 = 36 on the first tick, down to
            // 9 on the last.
            g.fill(cx - 4, cy, right + 4, cy + bodyH, GuiPanels.withAlpha(ACCENT, 6 + flashTicks * 3));
        }

        int sy = cy + SLOT_TOP;

        if (running) {
            g.fill(cx, sy, cx + LIVE_BAR_W, sy + SENTENCE_H, ACCENT);
        }

        int metaY = sy + SENTENCE_H + ROW_TO_META;
        int textX = cx + GUTTER;

        String num = numeral(slot);
        int numX = textX - NUMERAL_INSET - this.font.width(num);
        if (!unlocked) {
            int lineY = sy + 1;
            g.drawString(this.font, num, numX, lineY, INK3, false);
            g.drawString(this.font,
                    Component.translatable("awakened.command.screen.slot_locked", unlock).getString(),
                    textX, lineY, INK3, false);
            return;
        }
        // The numeral's hover box and NAME hit cover the gutter left of the text column.
        boolean numHover = hovering(mx, my, cx, sy, textX - cx - 2, SENTENCE_H);
        g.drawString(this.font, num, numX, sy + (SENTENCE_H - this.font.lineHeight) / 2,
                (numHover || namingSlot == slot) ? INK1 : INK2, false);
        /* Clicking the numeral names the slot. */
        hits.add(new Hit(cx, sy, textX - 2, sy + SENTENCE_H, Act.NAME, slot, null, ""));
        if (numHover && namingSlot != slot) {
            GuiPanels.queueTooltip(this.font, Component.translatable("awakened.command.screen.name_tip"), 160);
        }

        // The sentence gets at least 80 px, even where the lane leaves less.
        int room = Math.max(80, right - laneWidth() - LANE_GAP - textX);
        Reveal hint = drawSentence(g, slot, grid, room, sy, mx, my, mastery);

        drawLane(g, stored, slot, right, sy, mx, my);

        drawMeta(g, stored, slot, mastery, textX, metaY, right, rowHover, mx, my, hint);
    }

    private static String numeral(int slot) {
        return CommandSentences.numeral(slot);
    }

    /** Reserved width of the lane: its own control and nothing else. */
    private int laneWidth() {
        return switchWidth();
    }

    private int switchWidth() {
        return Math.max(this.font.width(Component.translatable("awakened.command.screen.switch_on")),
                this.font.width(Component.translatable("awakened.command.screen.switch_off"))) + 8;
    }

    private int decreeWidth() {
        return this.font.width(Component.translatable("awakened.command.screen.decree")) + 8;
    }

    /** The switch at the right edge, for a slot that holds a rule. */
    private void drawLane(GuiGraphics g, RuleSlot stored, int slot, int right, int sy, int mx, int my) {
        if (!stored.isEmpty()) {
            drawSwitch(g, stored, slot, right - switchWidth(), sy + (SENTENCE_H - BTN_H) / 2, mx, my);
        }
    }

    /** The decree button, shown while the draft resolves and differs from the
     *  stored rule; red when the draft does not fit. Returns its left edge. */
    private int drawDecree(GuiGraphics g, RuleSlot stored, int slot, int mastery,
                           int right, int y, int mx, int my) {
        Rule rule = draft[slot];
        // Shown only for a draft that resolves and differs from the stored rule. The hit runs to
        // the given right edge, a little wider than the chip.
        if (rule.resolves() && !rule.equals(stored.rule())) {
            int w = decreeWidth();
            int x = right - w;
            int top = y - 2;
            boolean fits = fits(rule, mastery);
            boolean hover = hovering(mx, my, x, top, w, BTN_H);
            cardChip(g, x, top, w, BTN_H, false, hover, false);
            String decree = Component.translatable("awakened.command.screen.decree").getString();
            g.drawString(this.font, decree, x + (w - this.font.width(decree) + 1) / 2, y,
                    fits ? INK1 : ERROR, false);
            hits.add(new Hit(x, top, right, top + BTN_H, Act.DECREE, slot, null, ""));
            return x;
        }
        return right;
    }

    /** The on/off switch; greyed when the rule does not resolve, with a
     *  tooltip when the on-limit blocks it. */
    private void drawSwitch(GuiGraphics g, RuleSlot stored, int slot, int x, int y, int mx, int my) {
        boolean on = stored.on();
        boolean usable = stored.rule().resolves();
        // Blocked changes only the ink and the tooltip. The hit is still added, so a click still
        // sends the toggle.
        boolean blocked = usable && !on && onLimitReached;
        int w = switchWidth();
        boolean hover = usable && hovering(mx, my, x, y, w, BTN_H);
        cardChip(g, x, y, w, BTN_H, on, hover, !usable);
        String label = Component.translatable(on
                ? "awakened.command.screen.switch_on" : "awakened.command.screen.switch_off").getString();
        int ink = on ? 0xFF2E2B28 : (!usable || blocked) ? INK3 : INK1;
        g.drawString(this.font, label, x + (w - this.font.width(label) + 1) / 2, y + 2, ink, false);
        if (usable) {
            hits.add(new Hit(x, y, x + w, y + BTN_H, Act.SWITCH, slot, null, ""));
        }
        if (blocked && hover) {
            GuiPanels.queueTooltip(this.font,
                    Component.translatable("awakened.command.screen.switch_full", maxOn), 200);
        }
    }

    /** Clear and revert as plain words; returns the left edge of what it drew. */
    private int drawQuietActions(GuiGraphics g, RuleSlot stored, int slot, int right, int y,
                                 boolean rowHover, int mx, int my) {
        // Drawn right to left: clear at the right edge, revert 8 px to its left only when the
        // draft differs.
        int x = right;
        boolean edited = !draft[slot].equals(stored.rule());
        if (!draft[slot].isEmpty() || !stored.isEmpty()) {
            x = quietAction(g, "awakened.command.screen.clear", Act.CLEAR, slot, x, y, rowHover, mx, my);
        }
        if (edited) {
            x = quietAction(g, "awakened.command.screen.revert", Act.REVERT, slot, x - 8, y, rowHover, mx, my);
        }
        return x;
    }

    private int quietAction(GuiGraphics g, String key, Act act, int slot, int right, int y,
                            boolean rowHover, int mx, int my) {
        String label = Component.translatable(key).getString();
        int w = this.font.width(label);
        int x = right - w;
        boolean hover = hovering(mx, my, x, y - 1, w, LINE);
        int colour = hover ? INK1 : rowHover ? INK2 : 0xFF454039;
        g.drawString(this.font, label, x, y, colour, false);
        hits.add(new Hit(x, y - 1, x + w, y + LINE - 1, act, slot, null, ""));
        return x;
    }

    /**
     * The line under the sentence: the cost and the actions on the right, the
     * name on the left, then a number's hint, the reason the draft cannot be
     * written, an example, or the live status.
     */
    private void drawMeta(GuiGraphics g, RuleSlot stored, int slot, int mastery, int x, int y,
                          int right, boolean rowHover, int mx, int my, @Nullable Reveal hint) {
        // A pending clear replaces the whole meta line with its yes/no prompt.
        if (pendingClear == slot) {
            drawClearPrompt(g, slot, right, y, mx, my);
            return;
        }
        int costLeft = drawCost(g, slot, mastery, right, y, mx, my);
        // From the right: the cost, then clear and revert 10 px left of it, then the decree 8 px
        // further left. textRight ends at the leftmost control.
        int textRight = drawQuietActions(g, stored, slot, costLeft - 10, y, rowHover, mx, my);
        textRight = drawDecree(g, stored, slot, mastery, textRight - 8, y, mx, my);

        if (namingSlot == slot) {
            drawNameField(g, x, y, textRight);
            return;
        }
        String name = shownName(slot);
        if (!name.isEmpty() || !draft[slot].isEmpty()) {
            x = drawNameChip(g, slot, name, x, y, textRight, mx, my);
        }
        Rule rule = draft[slot];

        // A number's hint is drawn under its chip, pushed left if it would
        // run into the actions.
        if (hint != null) {
            int limit = textRight - 8;
            int w = this.font.width(hint.text());
            // The hint starts under its chip but is pushed left to end before the actions, and
            // never left of the name. When it still overflows it is clipped if at least 24 px
            // remain. Otherwise it is dropped.
            int hx = Math.max(x, Math.min(hint.x(), limit - w));
            if (hx + w <= limit) {
                g.drawString(this.font, hint.text(), hx, y,
                        hint.bad() ? ERROR : INK3, false);
            } else if (limit - hx >= 24) {
                g.drawString(this.font, GuiPanels.clip(this.font, hint.text(), limit - hx),
                        hx, y, hint.bad() ? ERROR : INK3, false);
            }
            return;
        }

        int textRoom = Math.max(20, textRight - x - 8);

        String reason = whyNotWritable(rule, mastery);
        if (reason != null) {
            g.drawString(this.font, GuiPanels.clip(this.font, reason, textRoom), x, y, ERROR, false);
            return;
        }
        if (rule.isEmpty()) {
            g.drawString(this.font, GuiPanels.clip(this.font, example(slot), textRoom), x, y, INK3, false);
            return;
        }
        // An edited draft over a running rule shows nothing here. The decree button and the ghost
        // segment show the change.
        if (stored.on() && rule.equals(stored.rule())) {
            g.drawString(this.font, GuiPanels.clip(this.font, liveStatus(stored), textRoom), x, y, INK2, false);
            return;
        }
    }

    /** The slot's name as a button, or a blank label when unnamed. Returns
     *  the x after it. */
    private int drawNameChip(GuiGraphics g, int slot, String name, int x, int y,
                             int right, int mx, int my) {
        boolean named = !name.isEmpty();
        int room = Math.max(24, right - x - 8 - 6);
        Component label = named
                ? CardGfx.bold(GuiPanels.clip(this.font, name, room))
                : Component.translatable("awakened.command.screen.name_blank");
        int w = this.font.width(label) + 6;
        boolean hover = hovering(mx, my, x, y - 2, w, BTN_H);
        cardChip(g, x, y - 2, w, BTN_H, false, hover, false);
        g.drawString(this.font, label, x + 3, y, named ? INK1 : INK2, false);
        hits.add(new Hit(x, y - 2, x + w, y - 2 + BTN_H, Act.NAME, slot, null, ""));
        if (hover) {
            GuiPanels.queueTooltip(this.font, Component.translatable("awakened.command.screen.name_tip"), 160);
        }
        return x + w + 6;
    }

    /** The name being typed, on an outlined chip with a caret, and the
     *  how-to line beside it. */
    private void drawNameField(GuiGraphics g, int x, int y, int right) {
        // The field is at least as wide as 16 'n's, the typed length limit, so it does not grow
        // while typing.
        int w = Math.max(this.font.width("n".repeat(16)),
                this.font.width(nameBuffer + "_")) + 6;
        cardChip(g, x, y - 2, w, BTN_H, false, true, false);
        GuiPanels.outline(g, x, y - 2, w, BTN_H, ACCENT);
        g.drawString(this.font, nameBuffer + "_", x + 3, y, INK1, false);

        String how = Component.translatable("awakened.command.screen.name_how").getString();
        g.drawString(this.font, GuiPanels.clip(this.font, how,
                Math.max(20, right - x - w - 8)),
                x + w + 6, y, INK3, false);
    }

    private void startNaming(int slot) {
        // Finish any naming already underway before starting another.
        commitName();
        namingSlot = slot;
        nameBuffer = shownName(slot);
    }

    /** What the row shows: our unsettled send if there is one, else the data's. */
    private String shownName(int slot) {
        String synced = CommandData.of(minecraft.player).name(slot);
        // Once the synced name equals what we sent, the send is forgotten, so a later rename from
        // elsewhere shows again.
        if (sentNames[slot] != null && sentNames[slot].equals(synced)) {
            sentNames[slot] = null;
        }
        return sentNames[slot] != null ? sentNames[slot] : synced;
    }

    private void commitName() {
        if (namingSlot < 0) {
            return;
        }
        String clean = CommandData.cleanName(nameBuffer);
        // Sends only when the cleaned name differs from what is shown, and shows the sent name
        // until the data catches up.
        if (!clean.equals(shownName(namingSlot))) {
            send(new CommandRenamePayload(namingSlot, clean));
            sentNames[namingSlot] = clean;
        }
        namingSlot = -1;
        nameBuffer = "";
    }

    /** Enter commits the name; Escape drops it and leaves the screen open;
     *  Backspace trims it. Every key is taken while naming. */
    private boolean nameKey(int key) {
        if (key == 257 || key == 335) { // enter, keypad enter
            commitName();
            return true;
        }
        if (key == 256) { // escape
            // Returning true stops the parent screen from closing on Escape, so only the naming is
            // dropped.
            namingSlot = -1;
            nameBuffer = "";
        } else if (key == 259) { // backspace
            if (!nameBuffer.isEmpty()) {
                nameBuffer = nameBuffer.substring(0, nameBuffer.length() - 1);
            }
        }
        return true;
    }

    /** The draft's price at the right edge, with its breakdown on hover.
     *  Returns the left edge of what it drew. */
    private int drawCost(GuiGraphics g, int slot, int mastery, int right, int y, int mx, int my) {
        Rule rule = draft[slot];
        CommandCost.Breakdown price = CommandCost.breakdown(rule, mastery);
        if (price == null) {
            return right;
        }
        String suffix = costSuffix(rule);
        int end = right;
        if (!suffix.isEmpty()) {
            end = right - this.font.width(suffix);
            g.drawString(this.font, suffix, end, y, INK3, false);
            end -= 3;
        }
        int x = costValue(g, String.valueOf(price.points()), end, y);
        if (hovering(mx, my, x, y - 1, right - x, LINE - 1)) {
            GuiPanels.queueTooltip(this.font, priceTooltip(rule, price), 220);
        }
        return x;
    }

    /** A target that lands on bodies is priced per body. */
    private static String costSuffix(Rule rule) {
        TargetKind kind = rule.target() == null ? null : rule.target().kind();
        if (kind != null && kind.lands()) {
            return Component.translatable("awakened.command.screen.cost_per_body").getString();
        }
        return "";
    }

    /** The price digits with the stamina glyph to their right; returns the
     *  digits' left edge. */
    private int costValue(GuiGraphics g, String digits, int right, int y) {
        int gx = right - GLYPH_W;
        staminaGlyph(g, gx, y + 2);
        int x = gx - 2 - this.font.width(digits);
        g.drawString(this.font, digits, x, y, INK2, false);
        return x;
    }

    /** A small plus-shaped stamina mark. */
    private static void staminaGlyph(GuiGraphics g, int x, int y) {
        g.fill(x, y + 1, x + 3, y + 4, INK3);
        g.fill(x + 1, y, x + 2, y + 5, INK3);
    }

    /** The clear confirmation: the question, then yes and no. */
    private void drawClearPrompt(GuiGraphics g, int slot, int right, int y, int mx, int my) {
        String no = Component.translatable("awakened.command.screen.no").getString();
        int noW = this.font.width(no);
        int noX = right - noW;
        promptWord(g, no, noX, y, INK2, mx, my, new Hit(noX, y - 1, noX + noW, y + 9, Act.CLEAR_NO, slot, null, ""));
        String yes = Component.translatable("awakened.command.screen.yes").getString();
        int yesW = this.font.width(yes);
        int yesX = noX - 8 - yesW;
        promptWord(g, yes, yesX, y, ERROR, mx, my,
                new Hit(yesX, y - 1, yesX + yesW, y + 9, Act.CLEAR_YES, slot, null, ""));
        String q = Component.translatable("awakened.command.screen.clear_q").getString();
        g.drawString(this.font, q, yesX - 8 - this.font.width(q), y, ERROR, false);
    }

    private void promptWord(GuiGraphics g, String label, int x, int y, int colour, int mx, int my, Hit hit) {
        boolean hover = hovering(mx, my, x, y - 1, this.font.width(label), 9);
        g.drawString(this.font, label, x, y, hover ? INK1 : colour, false);
        hits.add(hit);
    }

    /** The price tooltip: the formula, its terms, and what the price covers. */
    private static Component priceTooltip(Rule rule, CommandCost.Breakdown price) {
        TargetKind kind = rule.target() == null ? null : rule.target().kind();
        String key = kind != null && kind.lands() ? "awakened.command.screen.price_tip_body"
                : kind == TargetKind.NEAR ? "awakened.command.screen.price_tip_aura"
                        : "awakened.command.screen.price_tip_self";
        MutableComponent tip = Component.literal(price.formula()).append("\n")
                .append(Component.translatable(price.radial()
                        ? "awakened.command.screen.price_terms_radius"
                        : "awakened.command.screen.price_terms")).append("\n")
                .append(Component.translatable(key, price.points()));
        if (rule.instant()) {
            tip.append("\n").append(Component.translatable("awakened.command.screen.price_tip_instant"));
        }
        return tip;
    }

    private String example(int slot) {
        List<CommandPresets.Starter> starters = CommandPresets.all();
        if (starters.isEmpty()) {
            return "";
        }
        /* Rotate through the starters so the empty slots don't all show the same one. */
        return Component.translatable("awakened.command.screen.example",
                starters.get(Math.floorMod(slot, starters.size())).rule().describe()).getString();
    }

    private String liveStatus(RuleSlot stored) {
        StringBuilder out = new StringBuilder();
        out.append(stored.held() > 0.5f
                ? Component.translatable("awakened.command.screen.on_holding", Math.round(stored.held())).getString()
                : Component.translatable("awakened.command.screen.on").getString());
        if (stored.heldBodies() > 1) {
            out.append(" . ").append(Component.translatable(
                    "awakened.command.screen.bodies_held", stored.heldBodies()).getString());
        }
        if (stored.bound()) {
            out.append(" . ").append(Component.translatable(stored.boundDormant()
                    ? "awakened.command.screen.bound_waiting" : "awakened.command.screen.bound").getString());
        } else if (stored.ticksLeft() <= 0 && stored.holdEndsIn() > 0) {
            out.append(" . ").append(Component.translatable(
                    "awakened.command.screen.back_in", Math.max(1, Math.round(stored.holdEndsIn() / 20f))).getString());
        } else if (stored.rule().resolves() && stored.rule().target().kind().lands()) {
            out.append(" . ").append(Component.translatable("awakened.command.screen.waiting_hit").getString());
        }
        out.append(" . ");
        if (live(stored)) {
            out.append(Component.translatable("awakened.command.screen.live_now").getString());
        } else {
            out.append(Component.translatable("awakened.command.screen.not_live",
                    stored.rule().trigger().displayName()).getString());
        }
        return out.toString();
    }

    private boolean live(RuleSlot stored) {
        return minecraft != null && minecraft.player != null
                && stored.rule().resolves()
                && stored.rule().trigger().liveOnClient(minecraft.player);
    }

    /** Column positions and widths for the sentence, at one type scale. */
    private record Grid(float scale, int[] x, int[] w, boolean shared) {
        int x(Col col) {
            return x[col.ordinal()];
        }

        int w(Col col) {
            return w[col.ordinal()];
        }
    }

    /** A hint to draw under a number chip on the meta line. */
    private record Reveal(String text, int x, boolean bad) {}

    private @Nullable Reveal drawSentence(GuiGraphics g, int slot, Grid shared,
                                  int room, int y, int mx, int my, int mastery) {
        int chipY = y + 2;
        @Nullable Reveal reveal = null;

        /* The shared grid when every slot fits it; otherwise this slot lays
         * itself out within its own room. */
        List<Piece> pieces = sentencePieces(slot, draft[slot], mastery);
        // When some slot does not fit the shared grid, each slot lays itself out alone within its
        // own room, at the scale the shared grid reached.
        Grid grid = shared.shared() ? shared :
                layout(List.of(pieces), shared.scale(), shared.x(Col.SUBJECT), room, false);

        for (Piece piece : pieces) {
            int x = grid.x(piece.col());
            int w = grid.w(piece.col());
            switch (piece.kind()) {
                case CHIP -> drawWordChip(g, piece, slot, x, chipY, w, grid.scale(), mx, my);
                case TEXT -> g.drawString(this.font, piece.text(), x,
                        y + (SENTENCE_H - this.font.lineHeight) / 2, INK2, false);
                case NUMBER -> {
                    @Nullable Reveal asked = drawNumberChip(g, piece, slot, x, chipY, w, grid.scale(), mx, my);
                    if (asked != null) {
                        reveal = asked;
                    }
                }
            }
        }
        return reveal;
    }

    /** One grid for every unlocked slot, at the largest scale that lets the
     *  widest columns fit beside the lane. */
    private Grid buildGrid(CommandData rules, int mastery, int textX, int right) {
        List<List<Piece>> rows = new ArrayList<>(5);
        int room = right - textX;
        for (int slot = 0; slot < 5; slot++) {
            if (mastery < CommandPower.slotUnlockLevel(slot)) {
                continue;
            }
            Rule rule = draft[slot];
            // Every unlocked slot has the same room beside the lane. With no unlocked slot the
            // full width stands, and the result is at least 80 either way.
            room = Math.min(room, right - laneWidth() - LANE_GAP - textX);
            rows.add(sentencePieces(slot, rule, mastery));
        }
        room = Math.max(80, room);

        /* Start at the largest scale and step down until the columns fit. */
        float scale = CHIP_SCALE_MAX;
        int[] w = columnWidths(rows, scale);
        // Steps down from 1.25 by 0.05, no lower than 1.0, so at most five narrower passes. The
        // loop body is empty; the update clause does the work.
        for (; scale > CHIP_SCALE_MIN && total(w) > room;
                scale = Math.max(CHIP_SCALE_MIN, scale - 0.05f), w = columnWidths(rows, scale)) {
        }
        // The grid is shared only when the columns fit at the final scale. Otherwise drawSentence
        // lays out each slot on its own.
        return layout(rows, scale, textX, room, total(w) <= room);
    }

    private Grid layout(List<List<Piece>> rows, float scale, int textX, int room, boolean shared) {
        int[] w = columnWidths(rows, scale);
        squeezeColumns(w, total(w) - room);
        int[] x = new int[Col.values().length];
        int at = textX;
        // A column with no width takes no gap, and the next column starts where it would have.
        // Columns are placed left to right by ordinal.
        for (int i = 0; i < x.length; i++) {
            x[i] = at;
            if (w[i] > 0) {
                at += w[i] + CHIP_GAP;
            }
        }
        return new Grid(scale, x, w, shared);
    }

    private int[] columnWidths(List<List<Piece>> rows, float scale) {
        int[] w = new int[Col.values().length];
        for (List<Piece> row : rows) {
            for (Piece piece : row) {
                int i = piece.col().ordinal();
                w[i] = Math.max(w[i], pieceWidth(piece, scale));
            }
        }
        return w;
    }

    private int pieceWidth(Piece piece, float scale) {
        // Chip text is drawn scaled, so its width is scaled too. Plain text stays at 1x. A 30 px
        // word at 1.25 gives round(37.5) = 38, plus 6 px of padding, so 44 px.
        int text = piece.kind() == PieceKind.CHIP || piece.kind() == PieceKind.NUMBER
                ? Math.round(this.font.width(piece.text()) * scale)
                : this.font.width(piece.text());
        return switch (piece.kind()) {
            case CHIP -> CHIP_PAD * 2 + text;
            case NUMBER -> CHIP_PAD * 2 + text;
            case TEXT -> text;
        };
    }

    private static int total(int[] w) {
        int sum = 0;
        for (int width : w) {
            if (width > 0) {
                sum += width + CHIP_GAP;
            }
        }
        // Sum of the drawn columns with one gap between each. Widths 40, 50, 0 give 40 + 4 + 50 =
        // 94.
        return Math.max(0, sum - CHIP_GAP);
    }

    /**
     * Shrinks only the word columns (subject, verb, trigger), and none below 28 px. Number and
     * text columns keep their width. Whatever overflow the word columns cannot absorb is left in
     * place.
     */
    private static void squeezeColumns(int[] w, int over) {
        if (over <= 0) {
            return;
        }
        int floor = 28;
        int pool = 0;
        for (Col col : new Col[]{Col.SUBJECT, Col.VERB, Col.TRIGGER}) {
            pool += Math.max(0, w[col.ordinal()] - floor);
        }
        if (pool <= 0) {
            return;
        }

        /* Take the overflow from the word columns, each in proportion to how
         * far it stands above the floor. */
        int asked = over;
        // Each word column gives its share of the overflow, in proportion to its width above the
        // floor. It always gives at least 1 px while it has any, and never more than what is still
        // over. With over 30 and widths 60, 40, 80 the excesses are 32, 12, 52 (pool 96), so the
        // columns give 10, 4 and 16 and over reaches 0.
        for (Col col : new Col[]{Col.SUBJECT, Col.VERB, Col.TRIGGER}) {
            int i = col.ordinal();
            int give = Math.min(Math.max(0, w[i] - floor),
                    Math.min(over, Math.max(1, Math.round(asked * (Math.max(0, w[i] - floor) / (float) pool)))));
            w[i] -= give;
            over -= give;
        }
    }

    private List<Piece> sentencePieces(int slot, Rule rule, int mastery) {
        List<Piece> pieces = new ArrayList<>(8);
        Target target = rule.target();
        Effect effect = rule.effect();
        Trigger trigger = rule.trigger();

        pieces.add(wordPiece(target, Col.SUBJECT, Blank.TARGET, "awakened.command.screen.pick_target", mastery));
        pieces.add(wordPiece(effect, Col.VERB, Blank.EFFECT, "awakened.command.screen.pick_effect", mastery));

        // Numbers, connectors and the trigger appear only once both target and effect are bound.
        if (target == null || effect == null) {
            return pieces;
        }

        // Each optional part follows from the words: a level only for an effect that has one, a
        // radius only for a target that uses it, a duration only for a rule that is not instant.
        if (effect.hasLevel()) {
            pieces.add(numberPiece(Col.LEVEL, Blank.LEVEL, rule.level(), numberCap(Blank.LEVEL, mastery), effect::numberText));
        }
        if (target.usesRadius()) {
            pieces.add(new Piece(PieceKind.TEXT, Col.WITHIN,
                    Component.translatable("awakened.command.screen.within").getString(), "", null, Act.PICK, ChipState.FILLED));
            pieces.add(numberPiece(Col.RADIUS, Blank.RADIUS, rule.radius(), numberCap(Blank.RADIUS, mastery),
                    blocks -> Component.translatable("awakened.command.unit.blocks", blocks)));
        }
        if (!rule.instant()) {
            pieces.add(new Piece(PieceKind.TEXT, Col.FOR,
                    Component.translatable("awakened.command.screen.for").getString(), "", null, Act.PICK, ChipState.FILLED));
            int durationCap = CommandCost.durationCap(mastery);
            boolean infinite = rule.infinite();
            pieces.add(new Piece(PieceKind.NUMBER, Col.SECONDS,
                    infinite ? Component.translatable("awakened.command.rule.forever").getString()
                            : Component.translatable("awakened.command.screen.n_seconds", rule.seconds()).getString(),
                    infinite ? "" : Component.translatable("awakened.command.screen.of_seconds", durationCap).getString(),
                    Blank.SECONDS, Act.NUMBER_UP,
                    !infinite && rule.seconds() > durationCap ? ChipState.BAD : ChipState.FILLED));
        }
        pieces.add(wordPiece(trigger, Col.TRIGGER, Blank.TRIGGER, "awakened.command.screen.pick_trigger", mastery));
        return withTypedNumber(slot, pieces);
    }

    private static Piece numberPiece(Col col, Blank blank, int value, int cap, IntFunction<Component> unit) {
        // A value above its cap turns the chip red and changes the hint from "of cap" to the
        // over-limit wording.
        boolean over = value > cap;
        String hint = Component.translatable(
                over ? "awakened.command.screen.over_limit" : "awakened.command.screen.of",
                unit.apply(cap)).getString();
        return new Piece(PieceKind.NUMBER, col, unit.apply(value).getString(), hint, blank, Act.NUMBER_UP,
                over ? ChipState.BAD : ChipState.FILLED);
    }

    /** Show a typed-but-uncommitted number on its blank, so the sentence reads as it will. */
    private List<Piece> withTypedNumber(int slot, List<Piece> pieces) {
        if (numberBuffer.isEmpty() || slot != focusSlot || focusBlank == null) {
            return pieces;
        }
        for (int i = 0; i < pieces.size(); i++) {
            Piece piece = pieces.get(i);
            if (piece.kind() == PieceKind.NUMBER && piece.blank() == focusBlank) {
                // The typed digits plus a caret replace the chip's text. buildGrid reads these
                // pieces too, so the column widens while typing.
                pieces.set(i, new Piece(piece.kind(), piece.col(), numberBuffer + "_",
                        piece.hint(), piece.blank(), piece.act(), piece.state()));
            }
        }
        return pieces;
    }

    /** A word blank: the rule's word if bound, otherwise the blank's placeholder. */
    private Piece wordPiece(@Nullable Word word, Col col, Blank blank, String placeholderKey, int mastery) {
        if (word == null) {
            return new Piece(PieceKind.CHIP, col,
                    Component.translatable(placeholderKey).getString(), "",
                    blank, Act.PICK, ChipState.EMPTY);
        }
        // A bound word above the current mastery stays in the sentence but is drawn locked.
        ChipState state = word.unlockLevel() > mastery ? ChipState.LOCKED : ChipState.FILLED;
        return new Piece(PieceKind.CHIP, col, word.displayName().getString(), "",
                blank, Act.PICK, state);
    }

    /** A word chip; clicking it opens the card for its blank. */
    private void drawWordChip(GuiGraphics g, Piece piece, int slot, int x, int y, int w, float scale, int mx, int my) {
        boolean open = pickerBlank == piece.blank() && pickerSlot == slot;
        boolean hover = hovering(mx, my, x, y, w, CHIP_H);
        chipFace(g, x, y, w, CHIP_H, piece.state(), hover, open);

        // The clip width is divided by the scale because the text is drawn scaled. It is never
        // below 8.
        String text = GuiPanels.clip(this.font, piece.text(), Math.max(8, Math.round((w - CHIP_PAD * 2) / scale)));
        HudText.scaled(g, this.font, text, x + CHIP_PAD, y + (CHIP_H - this.font.lineHeight * scale) / 2f,
                scale, 0, 0, chipInk(piece.state(), slot), false);

        hits.add(new Hit(x, y, x + w, y + CHIP_H, Act.PICK, slot, piece.blank(), ""));
        if (open) {
            cardAnchorX = x;
            cardAnchorY = y;
            cardAnchorW = w;
            cardAnchorSeen = true;
        }
        drawFocusMark(g, slot, piece.blank(), x, y, w);
        queueWordTooltip(piece, slot, hover);
    }

    /** A number chip, its value right-aligned. Returns its hint when it is
     *  hovered, focused or over its cap, and null otherwise. */
    private @Nullable Reveal drawNumberChip(GuiGraphics g, Piece piece, int slot, int x, int y, int colW,
                              float scale, int mx, int my) {
        int w = colW;
        int bx = x;

        boolean hoverAny = hovering(mx, my, bx, y, w, CHIP_H);
        chipFace(g, bx, y, w, CHIP_H, piece.state(), hoverAny, false);

        String shown = shownNumber(piece, slot);
        float textW = this.font.width(shown) * scale;
        // Right-aligned inside the chip at the drawn scale.
        HudText.scaled(g, this.font, shown, bx + w - CHIP_PAD - textW, y + (CHIP_H - this.font.lineHeight * scale) / 2f,
                scale, 0, 0, chipInk(piece.state(), slot), false);

        hits.add(new Hit(bx, y, bx + w, y + CHIP_H, piece.act(), slot, piece.blank(), ""));
        drawFocusMark(g, slot, piece.blank(), bx, y, w);
        if (hoverAny && piece.blank() == Blank.LEVEL) {
            queueStrengthCapTooltip();
        }

        boolean bad = piece.state() == ChipState.BAD;
        boolean asking = hoverAny || bad
                || (slot == focusSlot && piece.blank() == focusBlank);
        // The hint's x is the chip's left edge. drawMeta may shift it left to clear the actions.
        return asking && !piece.hint().isEmpty() ? new Reveal(piece.hint(), x, bad) : null;
    }

    /** A running timed rule shows its remaining seconds; a number being typed
     *  shows what was typed instead. */
    private String shownNumber(Piece piece, int slot) {
        // A running rule shows its countdown in the seconds chip, but only while the draft still
        // equals the stored rule. Typed digits take precedence.
        if (piece.blank() != Blank.SECONDS || (!numberBuffer.isEmpty() && slot == focusSlot)) {
            return piece.text();
        }
        RuleSlot stored = CommandData.of(minecraft.player).slot(slot);
        int left = stored.secondsLeft();
        return left >= 0 && draft[slot].equals(stored.rule())
                ? Component.translatable("awakened.command.screen.n_seconds", left).getString()
                : piece.text();
    }

    /** Draws a chip's face for its state. */
    private void chipFace(GuiGraphics g, int x, int y, int w, int h, ChipState state, boolean hover, boolean open) {
        switch (state) {
            case LOCKED -> cardChip(g, x, y, w, h, false, false, true);
            case BAD -> {
                g.fill(x, y, x + w, y + h, 0xFF141210);
                g.fill(x + 1, y + 1, x + w - 1, y + h - 1, GuiPanels.blend(0xFF3A3632, ERROR, 0.25f));
            }
            default -> {
                cardChip(g, x, y, w, h, false, hover || open, false);
                if (open) {
                    GuiPanels.outline(g, x, y, w, h, ACCENT);
                }
            }
        }
    }

    /** One definition for every small control face. */
    private static void cardChip(GuiGraphics g, int x, int y, int w, int h,
                                 boolean lit, boolean hover, boolean locked) {
        if (w <= 0 || h <= 0) {
            return;
        }
        g.fill(x, y, x + w, y + h, locked ? 0xFF3A3632 : 0xFF141210);
        int face = locked ? 0xFF1E1C1A
                : lit ? (hover ? 0xFFE6E1D8 : 0xFFD8D2C8)
                : (hover ? 0xFF48433D : 0xFF3A3632);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, face);
    }

    private int chipInk(ChipState state, int slot) {
        return switch (state) {
            case EMPTY -> INK2;
            case FILLED -> slot == focusSlot ? INK1 : SETTLED;
            case LOCKED -> INK3;
            case BAD -> ERROR;
        };
    }

    /** Underlines the focused blank while no card is open. */
    private void drawFocusMark(GuiGraphics g, int slot, @Nullable Blank blank, int x, int y, int w) {
        if (slot == focusSlot && blank != null && blank == focusBlank && pickerBlank == null) {
            g.fill(x + 1, y + CHIP_H, x + w - 1, y + CHIP_H + 1, INK2);
        }
    }

    private void drawCard(GuiGraphics g, int mastery, int panelX, int mx, int my) {
        List<? extends Word> whole = book(pickerBlank);
        List<? extends Word> shown = filtered(whole);
        Rule rule = draft[pickerSlot];
        // Both the columns and the card's height come from the whole book, so the card keeps its
        // size while the filter narrows the list.
        int cols = cardColumns(whole, rule, mastery);
        int colW = cardColumnWidth(whole, rule, mastery);
        /* The whole book sizes the card; the filtered list scrolls within it. */
        int bookRows = Math.max(1, (whole.size() + cols - 1) / cols);

        // The inner width is at least the columns plus their gaps, and at least min(240, 428).
        // With 4 columns of 100 px it is 4 * 100 + 3 * 6 = 418.
        int innerW = Math.max(cols * colW + (cols - 1) * CARD_COL_GAP,
                Math.min(CARD_MIN_INNER_W, cardRoom()));
        List<CommandPresets.Starter> starters = rule.isEmpty() ? CommandPresets.all() : List.of();
        List<List<CommandPresets.Starter>> starterRows = startersOpen
                ? wrapStarters(starters, innerW) : List.of();
        int starterH = starters.isEmpty() ? 0 : STARTER_ROW + starterRows.size() * STARTER_ROW + 4;
        int cardW = innerW + CARD_PAD * 2;
        int footLines = footLines(whole, innerW);
        int fixedH = LINE + 8 + starterH + 4 + footLines * CARD_FOOT_LINE_H + CARD_PAD;
        /* Every edge clamps to the visible canvas, not the physical window. */
        int screenTop = unscale(0, uiPivotY) + 4;
        int floor = unscale(this.height, uiPivotY) - 4;
        // The card opens 4 px below the chip's bottom, or ends 4 px above its top.
        int belowTop = cardAnchorY + CHIP_H + 4;
        int roomBelow = floor - belowTop;
        int roomAbove = cardAnchorY - 4 - screenTop;
        int fullH = fixedH + bookRows * CARD_ROW_H;
        // Open below when the whole book fits there, or when neither side
        // fits it and below is the roomier one.
        boolean below = fullH <= roomBelow || (fullH > roomAbove && roomBelow >= roomAbove);
        int side = below ? roomBelow : roomAbove;
        // At least 3 rows are shown even when the chosen side has less room, so the card may run
        // past the canvas edge. It never shows more rows than the whole book holds.
        int gridRows = Math.min(bookRows, Math.max(3, (side - fixedH) / CARD_ROW_H));
        // Kept for moveCard, which runs between frames and must scroll by the row count the card
        // actually showed.
        cardVisibleRows = gridRows;
        int rows = Math.max(1, (shown.size() + cols - 1) / cols);
        // The scroll is clamped against the filtered list, so narrowing the filter cannot leave
        // the grid scrolled past its last row.
        pickerScroll = Mth.clamp(pickerScroll, 0, Math.max(0, rows - gridRows));
        int cardH = fixedH + gridRows * CARD_ROW_H;

        int screenLeft = unscale(0, uiPivotX) + 4;
        int screenRight = unscale(this.width, uiPivotX) - 4;
        // Left-aligned to the anchor chip, pulled left so the right edge stays on the canvas, and
        // never left of the canvas.
        int left = Math.max(screenLeft, Math.min(cardAnchorX, screenRight - cardW));
        int top = below ? belowTop : cardAnchorY - 4 - cardH;
        cardX0 = left;
        cardY0 = top;
        cardX1 = left + cardW;
        cardY1 = top + cardH;

        CardGfx gfx = new CardGfx(g, this.font, NO_HITS, ACCENT, mx, my, 1f);
        gfx.fill(left, top, cardW, cardH, 0xFF2E2B28);
        // A short bar joining the card to the chip that opened it.
        int tickX = Mth.clamp(cardAnchorX + cardAnchorW / 2, left + 4, cardX1 - 6);
        if (below) {
            g.fill(tickX - 1, cardAnchorY + CHIP_H, tickX + 1, top, ACCENT);
        } else {
            g.fill(tickX - 1, cardY1, tickX + 1, cardAnchorY, ACCENT);
        }

        int cx = left + CARD_PAD;
        int cy = top + CARD_PAD;
        /* The heading on the left, the typed filter on the right of the same line. */
        String typed = filter.isEmpty() ? ""
                : Component.translatable("awakened.command.screen.filter", filter).getString();
        int typedW = typed.isEmpty() ? 0 : this.font.width(typed) + 6;
        g.drawString(this.font,
                GuiPanels.clip(this.font, Component.translatable(
                        "awakened.command.screen.pick_header",
                        Component.translatable("awakened.command.screen.blank_"
                                + pickerBlank.name().toLowerCase(Locale.ROOT))).getString(),
                        Math.max(20, innerW - typedW)),
                cx, cy, INK2, false);
        if (!typed.isEmpty()) {
            g.drawString(this.font, typed, cx + innerW - this.font.width(typed), cy, INK3, false);
        }
        cy += LINE;

        if (!starters.isEmpty()) {
            cy = drawStarterRows(g, starterRows, cx, cy, mx, my) + 4;
        }

        String description = null;
        Word hovered = null;
        for (int i = 0; i < shown.size(); i++) {
            // Only cells within the scrolled window are drawn and given hits. Each row holds cols
            // words, filled left to right.
            int row = i / cols - pickerScroll;
            if (row < 0 || row >= gridRows) {
                continue;
            }
            Word word = shown.get(i);
            int col = i % cols;
            int x0 = cx + col * (colW + CARD_COL_GAP);
            int y0 = cy + row * CARD_ROW_H;
            String reason = whyNot(word, rule, mastery);
            boolean pickable = reason == null;
            boolean hover = inBox(mx, my, x0, y0, colW, CARD_ROW_H - 1);
            if (hover || i == pickerIndex) {
                g.fill(x0, y0, x0 + colW, y0 + CARD_ROW_H - 1, 0xFF363330);
            }
            if (hover) {
                hovered = word;
                description = word.description().getString();
            }
            boolean chosen = word.id().equals(chosenId(rule, pickerBlank));
            // A refused word shows its reason right-aligned in its cell.
            String note = pickable ? "" : reason;
            int noteW = note.isEmpty() ? 0 : this.font.width(note) + 4;
            String name = GuiPanels.clip(this.font, word.displayName().getString(), Math.max(16, colW - 6 - noteW));
            g.drawString(this.font, name, x0 + 3, y0 + 2,
                    !pickable ? INK3 : chosen ? ACCENT : SETTLED, false);
            if (!note.isEmpty()) {
                g.drawString(this.font, note, x0 + colW - 3 - this.font.width(note), y0 + 2,
                        word.unlockLevel() > mastery ? INK3 : GuiPanels.withAlpha(ERROR, 204), false);
            }

            // A refused cell carries its reason in the hit's id, and act shows it as the note.
            cardHits.add(new Hit(x0, y0, x0 + colW, y0 + CARD_ROW_H - 1,
                    pickable ? Act.PICK_WORD : Act.PICK_REFUSED, pickerSlot, pickerBlank,
                    pickable ? word.id() : reason));
        }

        // With no cell under the pointer, the footer describes the keyboard cursor's word.
        if (hovered == null && pickerIndex >= 0 && pickerIndex < shown.size()) {
            hovered = shown.get(pickerIndex);
            description = hovered.description().getString();
        }
        drawCardFooter(g, hovered, description, cx, cy + gridRows * CARD_ROW_H + 4,
                innerW, footLines, shown.isEmpty());
        CardChrome.frame(gfx, left, top, cardW, cardH);
    }

    /** The footer under the card's grid: a refusal note, a no-match line, or
     *  the hovered word's weight and description. */
    private void drawCardFooter(GuiGraphics g, @Nullable Word hovered, @Nullable String description,
                                int x, int y, int room, int maxLines, boolean empty) {
        // A refusal note takes the footer over everything else until it times out.
        if (noteTicks > 0 && note != null) {
            g.drawString(this.font, GuiPanels.clip(this.font, note, room), x, y, ERROR, false);
            return;
        }
        if (empty) {
            g.drawString(this.font,
                    Component.translatable("awakened.command.screen.no_match").getString(),
                    x, y, INK3, false);
            return;
        }
        if (hovered != null) {
            String contribution = contribution(hovered);
            if (!contribution.isEmpty()) {
                g.drawString(this.font, contribution,
                        x + room - this.font.width(contribution), y, INK3, false);
            }
        }
        if (description == null) {
            g.drawString(this.font, Component.translatable("awakened.command.screen.pick_hint").getString(),
                    x, y, INK3, false);
            return;
        }
        // The hovered word's weight sits on the right, so the description wraps in the room beside
        // it.
        int width = hovered == null ? room : descriptionWidth(hovered, room);
        List<FormattedCharSequence> lines = GuiPanels.clipLines(
                this.font, Component.literal(description), width, maxLines);
        for (int i = 0; i < lines.size() && i < maxLines; i++) {
            g.drawString(this.font, lines.get(i), x, y + i * CARD_FOOT_LINE_H, SETTLED, false);
        }
    }

    /** Lines the longest description in the book needs, between the floor and the cap. */
    private int footLines(List<? extends Word> book, int room) {
        int most = CARD_FOOT_MIN_LINES;
        for (Word word : book) {
            most = Math.max(most, this.font.split(word.description(), descriptionWidth(word, room)).size());
        }
        return Math.min(CARD_FOOT_MAX_LINES, most);
    }

    /** The room the description has beside its weight — the same reservation
     *  the draw makes, so sizing and rendering agree on the wrap. */
    private int descriptionWidth(Word word, int room) {
        // Must reserve the same width drawCardFooter reserves for the weight. If the two
        // disagreed, footLines would count a different wrap than the one drawn.
        String contribution = contribution(word);
        int contribW = contribution.isEmpty() ? 0 : this.font.width(contribution) + 6;
        return Math.max(40, room - contribW);
    }

    /** The width one option column draws at, the refusal note included. */
    private int cardColumnWidth(List<? extends Word> book, Rule rule, int mastery) {
        int widest = 60;
        for (Word word : book) {
            String reason = whyNot(word, rule, mastery);
            int noteW = reason == null ? 0 : this.font.width(reason) + 4;
            widest = Math.max(widest, this.font.width(word.displayName().getString()) + noteW + 8);
        }
        // At least 60 px wide, including the widest refusal note, and never wider than the panel's
        // inner width.
        return Math.min(widest, cardRoom());
    }

    private int cardRoom() {
        return PANEL_W - PAD * 2;
    }

    /** Columns the card draws: as many as the book needs at the rows that
     *  fit, no more than the width allows. */
    private int cardColumns(List<? extends Word> book, Rule rule, int mastery) {
        int colW = cardColumnWidth(book, rule, mastery);
        // Columns that fit across the panel's inner width, 1 to CARD_MAX_COLS. With room 428 and
        // colW 100: (428 + 6) / 106 = 4.
        int widest = Mth.clamp((cardRoom() + CARD_COL_GAP) / (colW + CARD_COL_GAP), 1, CARD_MAX_COLS);
        int rowsFit = cardRowsFit(rule);
        // Columns the book needs at rowsFit rows. A 23-word book at 6 rows needs 4; the result is
        // the lesser of this and the width limit.
        int needed = Math.max(1, (book.size() + rowsFit - 1) / rowsFit);
        return Math.min(needed, widest);
    }

    /** Option rows that fit on the roomier side of the anchor, reserving the
     *  most footer the card can take. */
    private int cardRowsFit(Rule rule) {
        // This runs before the card is laid out, so an open starter shelf is reserved as three
        // rows, not by the count wrapStarters produces. The footer is reserved at its most lines
        // for the same reason.
        int starterH = rule.isEmpty() && !CommandPresets.all().isEmpty()
                ? STARTER_ROW + (startersOpen ? 3 * STARTER_ROW : 0) + 4 : 0;
        int fixedH = LINE + 8 + starterH + 4 + CARD_FOOT_MAX_LINES * CARD_FOOT_LINE_H + CARD_PAD;
        int screenTop = unscale(0, uiPivotY) + 4;
        int floor = unscale(this.height, uiPivotY) - 4;
        int side = Math.max(floor - (cardAnchorY + CHIP_H + 4), cardAnchorY - 4 - screenTop);
        return Math.max(CARD_MIN_ROWS, (side - fixedH) / CARD_ROW_H);
    }

    /** Wraps the starters into rows that fit the card's inner width. */
    private List<List<CommandPresets.Starter>> wrapStarters(List<CommandPresets.Starter> starters, int room) {
        if (starters.isEmpty()) {
            return List.of();
        }
        List<List<CommandPresets.Starter>> rows = new ArrayList<>(2);
        List<CommandPresets.Starter> row = new ArrayList<>(4);
        int x = 0;
        for (CommandPresets.Starter starter : starters) {
            int w = starterWidth(starter) + CHIP_GAP;
            // Each row takes at least one starter, even one wider than the room.
            if (!row.isEmpty() && x + w > room) {
                rows.add(row);
                row = new ArrayList<>(4);
                x = 0;
            }
            row.add(starter);
            x += w;
        }
        if (!row.isEmpty()) {
            rows.add(row);
        }
        return rows;
    }

    private int starterWidth(CommandPresets.Starter starter) {
        String name = starterLabel(starter);
        return this.font.width(name) + 8;
    }

    /** A locked starter carries the mastery it waits on. */
    private String starterLabel(CommandPresets.Starter starter) {
        String name = starter.displayName().getString();
        return starter.unlockLevel() > mastery()
                ? name + " " + Component.translatable(
                        "awakened.command.screen.needs_mastery", starter.unlockLevel()).getString()
                : name;
    }

    /** The starter toggle and, when open, the starter rows. Returns the y
     *  beneath them. */
    private int drawStarterRows(GuiGraphics g, List<List<CommandPresets.Starter>> rows,
                                int cx, int cy, int mx, int my) {
        String label = Component.translatable("awakened.command.screen.starters").getString();
        int labelW = this.font.width(label) + 8;
        boolean labelHover = inBox(mx, my, cx, cy, labelW, LINE + 2);
        cardChip(g, cx, cy, labelW, LINE + 2, startersOpen, labelHover, false);
        g.drawString(this.font, label, cx + 4, cy + 2,
                startersOpen ? 0xFF2E2B28 : INK1, false);
        cardHits.add(new Hit(cx, cy, cx + labelW, cy + LINE + 2,
                Act.STARTERS, pickerSlot, null, ""));
        int x = cx;
        int y = cy + STARTER_ROW;
        for (List<CommandPresets.Starter> row : rows) {
            for (CommandPresets.Starter starter : row) {
                int w = starterWidth(starter);
                boolean locked = starter.unlockLevel() > mastery();
                boolean hover = !locked && inBox(mx, my, x, y, w, LINE + 2);
                cardChip(g, x, y, w, LINE + 2, false, hover, locked);
                g.drawString(this.font, starterLabel(starter), x + 4,
                        y + 2, locked ? INK3 : SETTLED, false);
                if (!locked) {
                    cardHits.add(new Hit(x, y, x + w, y + LINE + 2,
                            Act.PRESET, pickerSlot, null, starter.id()));
                }
                x += w + CHIP_GAP;
            }
            y += STARTER_ROW;
            x = cx;
        }
        // With the shelf folded there are no rows, and only the toggle's row is taken.
        return rows.isEmpty() ? cy + STARTER_ROW : y;
    }

    private List<? extends Word> filtered(List<? extends Word> book) {
        if (filter.isEmpty()) {
            return book;
        }
        String needle = filter.toLowerCase(Locale.ROOT);
        List<Word> kept = new ArrayList<>(book.size());
        for (Word word : book) {
            // Matching is a case-insensitive substring search on the display name.
            if (word.displayName().getString().toLowerCase(Locale.ROOT).contains(needle)) {
                kept.add(word);
            }
        }
        return kept;
    }

    /** A word's weight for the card footer: an effect's base points, a
     *  target's multiplier, nothing for a trigger. */
    private static String contribution(Word word) {
        if (word instanceof Effect effect) {
            return Component.translatable("awakened.command.screen.base",
                    Math.round(CommandConfig.weight(effect))).getString();
        }
        if (word instanceof Target target) {
            return Component.translatable("awakened.command.screen.times",
                    String.format(Locale.ROOT, "%.1f", CommandConfig.weight(target))).getString();
        }
        return "";
    }

    private void closeCard() {
        pickerBlank = null;
        pickerSlot = -1;
        pickerScroll = 0;
        pickerIndex = -1;
        filter = "";
    }

    private void openCard(int slot, @Nullable Blank blank) {
        pickerBlank = blank;
        pickerSlot = slot;
        pickerScroll = 0;
        filter = "";
        focusSlot = slot;

        List<? extends Word> book = book(blank);
        String chosen = chosenId(draft[slot], blank);
        // The cursor starts on the rule's current word, or on the first word when none matches.
        // The filter is empty at this point, so book indexes match the shown list.
        pickerIndex = 0;
        for (int i = 0; i < book.size(); i++) {
            if (book.get(i).id().equals(chosen)) {
                pickerIndex = i;
                break;
            }
        }
    }

    private static List<? extends Word> book(@Nullable Blank blank) {
        // A null blank falls back to targets. Every non-word blank falls into the trigger book.
        return switch (blank == null ? Blank.TARGET : blank) {
            case TARGET -> List.copyOf(Vocabulary.targets());
            case EFFECT -> List.copyOf(Vocabulary.effects());
            default -> List.copyOf(Vocabulary.triggers());
        };
    }

    private static String chosenId(Rule rule, @Nullable Blank blank) {
        return switch (blank == null ? Blank.TARGET : blank) {
            case TARGET -> rule.targetId();
            case EFFECT -> rule.effectId();
            default -> rule.triggerId();
        };
    }

    /** Why a word cannot be picked into this rule, or null when it can. */
    private static String whyNot(Word word, Rule rule, int mastery) {
        // The checks run in order: mastery, then whether the effect pairs with the target, then a
        // clash. A clash is tested with the candidate substituted into the rule, so it needs all
        // three words.
        if (word.unlockLevel() > mastery) {
            return Component.translatable(
                    "awakened.command.screen.needs_mastery", word.unlockLevel()).getString();
        }
        Target target = rule.target();
        Effect effect = rule.effect();
        /* An effect and a target that cannot pair. */
        if (word instanceof Effect e && target != null && !e.supports(target.kind())) {
            return pairingReason(e, target.kind());
        }
        if (word instanceof Target t2 && effect != null && !effect.supports(t2.kind())) {
            return pairingReason(effect, t2.kind());
        }
        /* A clash, checked against what the rule would hold with this word. */
        Target withTarget = word instanceof Target t ? t : target;
        Effect withEffect = word instanceof Effect e ? e : effect;
        Trigger withTrigger = word instanceof Trigger tr ? tr : rule.trigger();
        if (withTarget != null && withEffect != null && withTrigger != null) {
            Clash clash = Clash.of(withTarget, withEffect, withTrigger);
            if (clash != null) {
                return Component.translatable(clash.noteKey()).getString();
            }
        }
        return null;
    }

    /** Why an effect refuses a target kind: it works only on you, only on
     *  others, or the pair is simply unsupported. */
    private static String pairingReason(Effect effect, TargetKind refused) {
        boolean self = effect.supports(TargetKind.SELF);
        boolean others = effect.supports(TargetKind.HIT);
        // The "only you" reason is given when the effect supports self but not hit, and the
        // refused kind is not self. The "only others" reason is the mirror case. Anything else is
        // reported as unsupported.
        if (refused != TargetKind.SELF && self && !others) {
            return Component.translatable("awakened.command.screen.only_you").getString();
        }
        if (refused == TargetKind.SELF && !self && others) {
            return Component.translatable("awakened.command.screen.only_others").getString();
        }
        return Component.translatable("awakened.command.screen.unsupported").getString();
    }

    /** The specific thing a draft still needs, or null when it is writable. */
    private @Nullable String whyNotWritable(Rule rule, int mastery) {
        // An untouched slot with neither word gets no complaint. Target and effect are reported
        // before the trigger, and the trigger before the price.
        if (rule.target() == null) {
            return rule.effect() == null
                    ? null
                    : Component.translatable("awakened.command.screen.need_target").getString();
        }
        if (rule.effect() == null) {
            return Component.translatable("awakened.command.screen.need_effect").getString();
        }
        if (!rule.resolves()) {
            return Component.translatable("awakened.command.screen.need_trigger").getString();
        }
        if (!fits(rule, mastery)) {
            int points = CommandCost.points(rule, mastery);
            return Component.translatable("awakened.command.screen.too_big",
                    points, Math.round(ClientPowerState.get().staminaMax())).getString();
        }
        return null;
    }

    /** Whether the rule's price fits in the stamina maximum; with no maximum
     *  everything fits. */
    private static boolean fits(Rule rule, int mastery) {
        float max = ClientPowerState.get().staminaMax();
        // A maximum of 0 or less means there is no stamina figure yet, and everything fits.
        return max <= 0f || CommandCost.points(rule, mastery) <= max;
    }

    private void queueWordTooltip(Piece piece, int slot, boolean hover) {
        if (!hover || piece.blank() == null || piece.state() == ChipState.EMPTY) {
            return;
        }
        Word word = wordOf(draft[slot], piece.blank());
        if (word != null) {
            GuiPanels.queueTooltip(this.font, word.description(), 190);
        }
    }

    private static @Nullable Word wordOf(Rule rule, Blank blank) {
        return switch (blank) {
            case TARGET -> rule.target();
            case EFFECT -> rule.effect();
            case TRIGGER -> rule.trigger();
            default -> null;
        };
    }

    /** Hover test for the panel; nothing under the open card counts as hovered. */
    private boolean hovering(int mx, int my, int x, int y, int w, int h) {
        // hovering is always false while the card is open. Code inside the card calls inBox
        // directly.
        return pickerBlank == null && inBox(mx, my, x, y, w, h);
    }

    private static boolean inBox(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }

    private int mastery() {
        return ClientPowerState.get().masteryLevel();
    }

    private static float abilityPower() {
        return ClientPowerState.get().abilityPower();
    }

    /** The cap a number blank admits right now; strength also rides on
     *  ability power. */
    private static int numberCap(Blank blank, int mastery) {
        // Radius is capped by mastery alone. Every other number uses the strength cap, which also
        // takes ability power.
        return blank == Blank.RADIUS ? CommandCost.radiusCap(mastery)
                : CommandCost.strengthCap(mastery, abilityPower());
    }

    /** Explains a strength cap raised above the mastery curve by ability power. */
    private void queueStrengthCapTooltip() {
        int mastery = mastery();
        int fromMastery = CommandCost.levelCap(mastery);
        int cap = numberCap(Blank.LEVEL, mastery);
        // The tooltip appears only when ability power raises the cap. Example: a cap of 8 against
        // 6 from mastery gives a lift of 2.
        if (cap > fromMastery) {
            GuiPanels.queueTooltip(this.font, Component.translatable(
                    "awakened.command.screen.strength_cap",
                    cap, fromMastery, cap - fromMastery), 200);
        }
    }

    /** Takes the server's rule into a slot's draft whenever the server's rule changes. */
    private void syncDrafts(CommandData rules) {
        for (int i = 0; i < 5; i++) {
            Rule stored = rules.slot(i).rule();
            // The first frame fills every draft from the server. After that, a slot's draft is
            // replaced only when the server's rule differs from the last one seen. A push from the
            // server therefore overwrites local edits in that slot, and edits survive frames when
            // the server is quiet.
            if (draft[i] == null || !stored.equals(known[i])) {
                draft[i] = stored;
                known[i] = stored;
            }
        }
    }

    /** Binds a word to a blank, settles the rule around it, and closes the card. */
    private void pick(int slot, Blank blank, String wordId) {
        Rule rule = draft[slot];
        Rule next = switch (blank) {
            case TARGET -> rule.withTarget(wordId);
            case EFFECT -> rule.withEffect(wordId)
                    /* An instant effect carries no duration. */
                    .withSeconds(rule.instant() ? 0 : rule.seconds());
            default -> rule.withTrigger(wordId);
        };
        next = settle(next);
        draft[slot] = next;
        focusSlot = slot;
        // Picking focuses the slot and always closes the card, even when settle changed other
        // parts of the rule.
        closeCard();
    }

    /** Brings a rule inside what its words and the current mastery allow: an
     *  effect that cannot pair with the target or clashes with the trigger is
     *  dropped, the numbers are clamped to their caps, an unset duration gets
     *  a default, and forever falls back to the cap where the target refuses it. */
    private Rule settle(Rule rule) {
        // Only the effect is dropped when it cannot pair with the target or clashes with the
        // trigger. The target and trigger stay bound.
        Target target = rule.target();
        Effect effect = rule.effect();
        String effectId = rule.effectId();
        if (target != null && effect != null) {
            if (!effect.supports(target.kind())
                    || (rule.trigger() != null && Clash.of(target, effect, rule.trigger()) != null)) {
                effectId = "";
            }
        }

        // Level is always at least 1, so a rule with no level yet comes out at 1.
        int level = Mth.clamp(rule.level(), 1, numberCap(Blank.LEVEL, mastery()));
        int radius = rule.radius();
        if (target != null && target.usesRadius()) {
            // A target that uses a radius gets 4 when none is set, clamped to 1..cap. A target
            // without a radius keeps whatever radius the rule held.
            radius = Mth.clamp(radius > 0 ? radius : 4,
                    1, numberCap(Blank.RADIUS, mastery()));
        }
        int seconds = rule.seconds();
        // Duration is 0 when unset, giving the default of 5 or the cap if smaller. Any other value
        // except -1 is clamped to 1..cap. -1 (forever) survives unless the target refuses it, in
        // which case it becomes the cap.
        if (seconds == 0) {
            seconds = Math.min(5, CommandCost.durationCap(mastery()));
        } else if (seconds != -1) {
            seconds = Mth.clamp(seconds, 1, CommandCost.durationCap(mastery()));
        } else if (target != null && !target.allowsInfinite()) {
            seconds = CommandCost.durationCap(mastery());
        }
        return new Rule(rule.targetId(), effectId, level, radius, seconds, rule.triggerId());
    }

    private static int numberOf(Rule rule, Blank blank) {
        return blank == Blank.RADIUS ? rule.radius() : rule.level();
    }

    private Rule withNumber(Rule rule, Blank blank, int value) {
        int clamped = Mth.clamp(value, 1, numberCap(blank, mastery()));
        return blank == Blank.RADIUS ? rule.withRadius(clamped) : rule.withLevel(clamped);
    }

    /** Steps a number blank; seconds climb past the cap into forever when
     *  allowed, and step back down from forever to the cap. */
    private void step(int slot, Blank blank, int delta) {
        Rule rule = draft[slot];
        focusSlot = slot;
        if (blank == Blank.SECONDS) {
            int cap = CommandCost.durationCap(mastery());
            int seconds;
            if (rule.infinite()) {
                seconds = delta < 0 ? cap : -1;
            } else {
                int next = rule.seconds() + delta;
                if (next > cap) {
                    seconds = foreverAllowed(rule) ? -1 : cap;
                } else {
                    seconds = Math.max(1, next);
                }
            }
            draft[slot] = rule.withSeconds(seconds);
        } else {
            draft[slot] = withNumber(rule, blank, numberOf(rule, blank) + delta);
        }
    }

    /** Forever needs both the mastery that unlocks it and a rule that allows it. */
    private boolean foreverAllowed(Rule rule) {
        return CommandCost.allowsInfinite(mastery()) && rule.allowsInfinite();
    }

    private void applyStarter(int slot, String id) {
        for (CommandPresets.Starter starter : CommandPresets.all()) {
            if (starter.id().equals(id)) {
                // Starters are settled against the current mastery before they enter the draft. An
                // unknown id changes nothing.
                draft[slot] = settle(starter.rule());
                focusSlot = slot;
                closeCard();
                return;
            }
        }
    }

    /** Left click: with the card open, the card's hits, then a click anywhere
     *  on the card is swallowed and a click outside closes it; otherwise the
     *  panel's hits. */
    private boolean handleClick(int mx, int my) {
        // The click is mapped into canvas space before it is tested against the hits.
        mx = unscale(mx, uiPivotX);
        my = unscale(my, uiPivotY);
        // Any number or name still being typed is committed before the click acts. A click
        // elsewhere must not lose it, and the click may depend on the new value.
        commitNumber();
        commitName();
        if (pickerBlank != null) {
            // With the card open only the card's hits count. A click inside the card's edges is
            // swallowed even off a hit, and any click outside closes the card.
            for (Hit hit : cardHits) {
                if (hit.has(mx, my)) {
                    act(hit);
                    return true;
                }
            }
            if (mx >= cardX0 && mx <= cardX1 && my >= cardY0 && my <= cardY1) {
                return true;
            }
            closeCard();
            return true;
        }

        // The first hit that contains the point wins, in the order the hits were drawn.
        for (Hit hit : hits) {
            if (!hit.has(mx, my)) {
                continue;
            }
            if (hit.blank() != null) {
                focusBlank = hit.blank();
                focusSlot = hit.slot();
            }
            // Pressing on a number both starts a scrub and steps it up once by act.
            if (hit.blank() != null && hit.blank().number()) {
                beginScrub(hit.slot(), hit.blank(), mx);
            }
            act(hit);
            return true;
        }
        // A click on empty space disarms a pending clear and is passed on to the parent screen.
        pendingClear = -1;
        return false;
    }

    /** Right click on a number blank steps it down. */
    private boolean stepDownAt(int mx, int my) {
        // Right-click stepping is off while a card is open or a name is being typed.
        if (pickerBlank != null || namingSlot >= 0) {
            return false;
        }
        mx = unscale(mx, uiPivotX);
        my = unscale(my, uiPivotY);
        for (Hit hit : hits) {
            if (hit.blank() != null && hit.blank().number() && hit.has(mx, my)) {
                commitNumber();
                focusSlot = hit.slot();
                focusBlank = hit.blank();
                step(hit.slot(), hit.blank(), -1);
                return true;
            }
        }
        return false;
    }

    private void act(Hit hit) {
        switch (hit.act()) {
            case PICK -> openCard(hit.slot(), hit.blank());
            case PICK_WORD -> pick(hit.slot(), hit.blank(), hit.id());
            case PICK_REFUSED -> {
                // The refusal reason rides in the hit's id. The note lasts 60 ticks.
                note = hit.id();
                noteTicks = 60;
            }
            case NUMBER_UP -> step(hit.slot(), hit.blank(), 1);
            case DECREE -> decree(hit.slot());
            case REVERT -> revert(hit.slot());
            case CLEAR -> pendingClear = hit.slot();
            case CLEAR_YES -> clear(hit.slot());
            case CLEAR_NO -> pendingClear = -1;
            case SWITCH -> toggle(hit.slot());
            case PRESET -> applyStarter(hit.slot(), hit.id());
            // The starter shelf state is static, so it holds across slots and reopenings of the
            // screen.
            case STARTERS -> startersOpen = !startersOpen;
            case NAME -> startNaming(hit.slot());
            default -> {}
        }
    }

    /* The wheel steps a number blank and cycles a word blank under the
     * pointer, by five with shift. With the card open it scrolls the card. */

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A purely sideways scroll is left to the parent screen.
        if (scrollY == 0.0) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        int mx = unscale((int) mouseX, uiPivotX);
        int my = unscale((int) mouseY, uiPivotY);
        int dir = (int) Math.signum(scrollY);
        // With the card open the wheel only scrolls it, and only while the pointer is over it. The
        // wheel is swallowed either way. The scroll here has no upper bound; drawCard clamps it on
        // the next frame.
        if (pickerBlank != null) {
            if (mx >= cardX0 && mx <= cardX1 && my >= cardY0 && my <= cardY1) {
                // A positive scrollY (wheel up) moves toward the top of the list.
                pickerScroll = Math.max(0, pickerScroll - dir);
            }
            return true;
        }
        for (Hit hit : hits) {
            if (hit.blank() != null && hit.has(mx, my)) {
                commitNumber();
                focusSlot = hit.slot();
                focusBlank = hit.blank();
                if (hit.blank().number()) {
                    step(hit.slot(), hit.blank(), dir * (shiftDown() ? 5 : 1));
                } else {
                    cycleWord(hit.slot(), hit.blank(), dir);
                }
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private boolean shiftDown() {
        Window window = minecraft.getWindow();
        // GLFW key codes 340 and 344 are the left and right shift keys.
        return InputConstants.isKeyDown(window, 340) || InputConstants.isKeyDown(window, 344);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0 && handleClick((int) event.x(), (int) event.y())) {
            return true;
        }
        if (event.button() == 1 && stepDownAt((int) event.x(), (int) event.y())) {
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /** Dragging sideways scrubs the number blank the click landed on. */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (scrub((int) event.x())) {
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        endScrub();
        return super.mouseReleased(event);
    }

    private void beginScrub(int slot, @Nullable Blank blank, int mx) {
        dragSlot = slot;
        dragBlank = blank;
        dragStartX = mx;
        Rule rule = draft[slot];
        // The start value is read once at press time. For a forever duration the drag counts from
        // the duration cap, not from -1.
        dragStartValue = blank != Blank.SECONDS ? numberOf(rule, blank)
                /* Forever scrubs from the duration cap. */
                : rule.infinite() ? CommandCost.durationCap(mastery()) : rule.seconds();
    }

    /**
     * Returns true even when the pointer has not moved a full step, so the drag stays consumed
     * while the button is held. Nothing happens while the card is open or when no drag started on
     * a number.
     */
    private boolean scrub(int mouseX) {
        if (dragBlank == null || dragSlot < 0 || pickerBlank != null) {
            return false;
        }
        // One step per 6 canvas pixels, measured from where the drag began, so the value follows
        // the pointer and does not pile up across events. Dragging 20 px right from 4 gives 4 + 3
        // = 7.
        int moved = (unscale(mouseX, uiPivotX) - dragStartX) / 6;
        if (moved == 0) {
            return true;
        }
        Rule rule = draft[dragSlot];
        int wanted = dragStartValue + moved;
        if (dragBlank != Blank.SECONDS) {
            draft[dragSlot] = withNumber(rule, dragBlank, wanted);
        } else {
            // Past the cap lands on forever when allowed.
            int cap = CommandCost.durationCap(mastery());
            // Past the cap a drag lands on forever when allowed, and on the cap otherwise. It
            // never goes below 1.
            int seconds = wanted > cap && foreverAllowed(rule) ? -1
                    : Mth.clamp(wanted, 1, cap);
            draft[dragSlot] = rule.withSeconds(seconds);
        }
        return true;
    }

    private void endScrub() {
        dragBlank = null;
        dragSlot = -1;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (handleKey(event.key())) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (handleChar((char) event.codepoint())) {
            return true;
        }
        return super.charTyped(event);
    }

    /** Routes a key to whichever state owns it: naming a slot first, then the
     *  open card, then the sentence. */
    private boolean handleKey(int key) {
        int mastery = mastery();
        // Naming takes every key, so nothing reaches the card, the slot keys or the parent
        // screen's escape handling while a name is typed.
        if (namingSlot >= 0) {
            return nameKey(key);
        }
        if (pickerBlank != null) {
            return cardKey(key);
        }
        // The key that opens the screen also closes it, unless a number is being typed.
        if (closesOn(key)) {
            onClose();
            return true;
        }
        // Tab walks the sentence's blanks.
        if (key == 258) {
            // A typed number is committed before focus leaves its blank.
            commitNumber();
            moveFocus(shiftDown() ? -1 : 1, mastery);
            return true;
        }
        // Enter commits a typed number; otherwise it decrees the focused slot's draft.
        if (key == 257 || key == 335) {
            // Enter decrees only a draft that resolves, fits the stamina maximum and differs from
            // the server's rule. Otherwise it does nothing but is still consumed.
            if (!numberBuffer.isEmpty()) {
                commitNumber();
            } else if (draft[focusSlot].resolves() && fits(draft[focusSlot], mastery)
                    && !draft[focusSlot].equals(CommandData.of(minecraft.player).slot(focusSlot).rule())) {
                decree(focusSlot);
            }
            return true;
        }
        // Backspace edits the number being typed.
        if (key == 259) {
            // Backspace is always consumed here, even with nothing to trim.
            if (!numberBuffer.isEmpty()) {
                numberBuffer = numberBuffer.substring(0, numberBuffer.length() - 1);
            }
            return true;
        }
        // GLFW codes: 263 is left and 264 down, which step back; 262 is right and 265 up, which
        // step forward.
        if (key == 263 || key == 264) {
            return nudge(-1, mastery);
        }
        if (key == 262 || key == 265) {
            return nudge(1, mastery);
        }
        int line = lineKey(key);
        // Only the first five slot keys do anything, and only for unlocked slots. While a number
        // blank has focus, digits are left for typing the number.
        if (line >= 0 && line < 5 && !onNumber() && mastery >= CommandPower.slotUnlockLevel(line)) {
            // A digit key moves focus to that slot's target blank.
            focusSlot = line;
            focusBlank = Blank.TARGET;
            return true;
        }
        return false;
    }

    /** Keys while the card is open: Escape and Tab close it, Enter picks the
     *  highlighted word, arrows walk, Backspace trims the filter. */
    private boolean cardKey(int key) {
        List<? extends Word> shown = filtered(book(pickerBlank));
        // Up and down move by a whole row of the column layout the card is drawn with.
        int cols = Math.max(1, cardColumns(book(pickerBlank), draft[pickerSlot], mastery()));
        switch (key) {
            case 256 -> { closeCard(); return true; }
            // Enter on a refused word shows its reason in the footer for 60 ticks instead of
            // picking it.
            case 257, 335 -> {
                if (pickerIndex >= 0 && pickerIndex < shown.size()) {
                    Word word = shown.get(pickerIndex);
                    String reason = whyNot(word, draft[pickerSlot], mastery());
                    if (reason == null) {
                        pick(pickerSlot, pickerBlank, word.id());
                    } else {
                        note = reason;
                        noteTicks = 60;
                    }
                }
                return true;
            }
            case 258 -> { closeCard(); return true; }
            // Trimming the filter puts the cursor and the scroll back on the first entry.
            case 259 -> {
                if (!filter.isEmpty()) {
                    filter = filter.substring(0, filter.length() - 1);
                    pickerIndex = 0;
                    pickerScroll = 0;
                }
                return true;
            }
            case 262 -> { return moveCard(1, shown.size()); }
            case 263 -> { return moveCard(-1, shown.size()); }
            case 264 -> { return moveCard(cols, shown.size()); }
            case 265 -> { return moveCard(-cols, shown.size()); }
            default -> {}
        }
        return false;
    }

    private boolean moveCard(int delta, int size) {
        if (size <= 0) {
            return true;
        }
        pickerIndex = Mth.clamp(pickerIndex + delta, 0, size - 1);
        // Scroll the highlighted row into view.
        int cols = Math.max(1, cardColumns(book(pickerBlank), draft[pickerSlot], mastery()));
        // Brings the cursor's row into view. Rows above the view become the top row, and rows
        // below it become the last visible row.
        int row = pickerIndex / cols;
        if (row < pickerScroll) {
            pickerScroll = row;
        } else if (row >= pickerScroll + cardVisibleRows) {
            pickerScroll = row - cardVisibleRows + 1;
        }
        return true;
    }

    private boolean onNumber() {
        // The seconds blank counts as a number only while the rule has a duration. An instant rule
        // draws no seconds chip.
        return focusBlank != null && focusBlank.number()
                && (focusBlank != Blank.SECONDS || !draft[focusSlot].instant());
    }

    /** The secondary ability key closes the screen, except while a number is
     *  being typed. */
    private boolean closesOn(int key) {
        if (!numberBuffer.isEmpty()) {
            return false;
        }
        InputConstants.Key bound = AwakenedKeybinds.SECONDARY_ABILITY.getKey();
        // A key that is not bound reports the UNKNOWN value and must not match anything. Only
        // keyboard keys (KEYSYM) are compared.
        return bound.getType() == InputConstants.Type.KEYSYM
                && bound.getValue() != InputConstants.UNKNOWN.getValue()
                && bound.getValue() == key;
    }

    /** Digit keys pick a slot: the main row and the keypad. */
    private static int lineKey(int key) {
        // The main-row digit key codes equal the characters '1' to '9', so '1' gives slot 0.
        if (key >= '1' && key <= '9') {
            return key - '1';
        }
        // GLFW codes 321 to 329 are keypad 1 to 9.
        if (key >= 321 && key <= 329) {
            return key - 321;
        }
        return -1;
    }

    /** Arrow keys step a number blank or cycle a word blank; shift steps by five. */
    private boolean nudge(int dir, int mastery) {
        if (focusBlank == null || focusSlot < 0 || focusSlot >= 5
                || mastery < CommandPower.slotUnlockLevel(focusSlot)) {
            return false;
        }
        commitNumber();
        if (onNumber()) {
            step(focusSlot, focusBlank, dir * (shiftDown() ? 5 : 1));
        } else if (!focusBlank.number()) {
            cycleWord(focusSlot, focusBlank, dir);
        }
        return true;
    }

    /** Typed characters go to the name being written, then the card's filter,
     *  then the focused number blank. */
    private boolean handleChar(char c) {
        if (namingSlot >= 0) {
            if (c >= ' ' && c != '\u00a7' && nameBuffer.length() < 16) {
                nameBuffer += c;
            }
            return true;
        }
        /* The open card's filter takes every printable key. */
        if (pickerBlank != null) {
            // Every printable character goes to the filter while the card is open, digits
            // included, and the card jumps back to its top.
            if (c >= ' ') {
                filter += c;
                pickerIndex = 0;
                pickerScroll = 0;
            }
            return true;
        }
        // At most three digits are typed, and only on a number blank.
        if (onNumber() && c >= '0' && c <= '9' && numberBuffer.length() < 3) {
            numberBuffer += c;
            return true;
        }
        return false;
    }

    private void commitNumber() {
        if (numberBuffer.isEmpty()) {
            return;
        }
        int typed;
        // An unparsable buffer is dropped without changing the draft.
        try {
            typed = Integer.parseInt(numberBuffer);
        } catch (NumberFormatException ignored) {
            numberBuffer = "";
            return;
        }
        numberBuffer = "";

        Rule rule = draft[focusSlot];
        // A typed duration is clamped to 1..cap and never becomes forever.
        if (focusBlank == Blank.SECONDS) {
            draft[focusSlot] = rule.withSeconds(
                    Mth.clamp(typed, 1, CommandCost.durationCap(mastery())));
        } else if (focusBlank != null && focusBlank.number()) {
            draft[focusSlot] = withNumber(rule, focusBlank, typed);
        }
    }

    /** Tab walks the sentence's blanks and carries over into the next
     *  unlocked slot. */
    private void moveFocus(int dir, int mastery) {
        List<Blank> line = blanks(focusSlot, mastery);
        int at = focusBlank == null ? -1 : line.indexOf(focusBlank);
        int next = at + dir;
        if (next >= 0 && next < line.size()) {
            focusBlank = line.get(next);
            return;
        }
        // Past either end of a sentence, focus moves to the next unlocked slot that has blanks,
        // wrapping over five. Going back, it lands on that slot's last blank.
        for (int step = 1; step <= 5; step++) {
            int slot = Math.floorMod(focusSlot + dir * step, 5);
            if (mastery >= CommandPower.slotUnlockLevel(slot)) {
                List<Blank> other = blanks(slot, mastery);
                if (!other.isEmpty()) {
                    focusSlot = slot;
                    focusBlank = dir > 0 ? other.get(0) : other.get(other.size() - 1);
                    return;
                }
            }
        }
    }

    /** The blanks this slot's sentence shows, in order. */
    private List<Blank> blanks(int slot, int mastery) {
        List<Blank> out = new ArrayList<>(5);
        // The order of sentencePieces sets the Tab order. Each blank is listed once.
        for (Piece piece : sentencePieces(slot, draft[slot], mastery)) {
            if (piece.blank() != null && !out.contains(piece.blank())) {
                out.add(piece.blank());
            }
        }
        return out;
    }

    /** Moves a word blank to the next word in the book that can be picked. */
    private void cycleWord(int slot, Blank blank, int dir) {
        List<? extends Word> words = book(blank);
        if (words.isEmpty()) {
            return;
        }
        String current = chosenId(draft[slot], blank);
        // With no word chosen, at stays -1, so stepping forward starts at the first word.
        int at = -1;
        for (int i = 0; i < words.size(); i++) {
            if (words.get(i).id().equals(current)) {
                at = i;
                break;
            }
        }
        // Tries each word at most once and skips refused ones. When every word is refused, the
        // blank is left as it was.
        for (int step = 1; step <= words.size(); step++) {
            Word word = words.get(Math.floorMod(at + dir * step, words.size()));
            if (whyNot(word, draft[slot], mastery()) == null) {
                // pick closes the card and moves focus to the slot; the blank is then refocused.
                pick(slot, blank, word.id());
                focusBlank = blank;
                return;
            }
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // A light wash over the whole window, with darker gradients a quarter of its height at the
        // top and bottom.
        g.fill(0, 0, this.width, this.height, 0x30000000);
        /* Darker gradients at the top and bottom edges. */
        int band = Math.max(1, this.height / 4);
        g.fillGradient(0, 0, this.width, band, 0x70000000, 0);
        g.fillGradient(0, this.height - band, this.width, this.height, 0, 0x70000000);
    }

    /** Undo the panel's squeeze on a coordinate, against the pivot it was
     *  drawn about. */
    private int unscale(int coord, int pivot) {
        // Maps a screen coordinate back into canvas space, where the panel was drawn before the
        // scale about the pivot. With pivot 120, scale 0.5 and coord 100 this gives 120 + (100 -
        // 120) / 0.5 = 80. At scale 1 it returns the coordinate unchanged.
        return Math.round(pivot + (coord - pivot) / uiScale);
    }

    @Override
    public void onClose() {
        // A name still being typed is committed on close.
        commitName();
        /* Swallow queued presses of the key that opens this screen. */
        while (AwakenedKeybinds.SECONDARY_ABILITY.consumeClick()) {
        }
        super.onClose();
    }

    /** Sends the slot's draft to the server and flashes the slot. */
    private void decree(int slot) {
        Rule rule = draft[slot];
        pendingClear = -1;
        flashSlot = slot;
        // Ten ticks of highlight; the draft is not changed and waits for the server's reply to
        // sync.
        flashTicks = 10;
        send(new CommandRulePayload(slot, rule));
    }

    /** Puts the slot's draft back to what the server last sent. */
    private void revert(int slot) {
        // With no server rule seen yet, the slot reverts to empty.
        draft[slot] = known[slot] == null ? Rule.EMPTY : known[slot];
        pendingClear = -1;
        if (pickerSlot == slot) {
            closeCard();
        }
    }

    /** Clears the slot's rule on the server, and its name with it. */
    private void clear(int slot) {
        draft[slot] = Rule.EMPTY;
        // known is set to empty too. The next sync then takes the server's rule only if it differs
        // from empty.
        known[slot] = Rule.EMPTY;
        // An empty sent name hides the old name until the data reports it cleared.
        sentNames[slot] = "";
        pendingClear = -1;
        if (pickerSlot == slot) {
            closeCard();
        }
        send(CommandRulePayload.clear(slot));
    }

    private void send(CustomPacketPayload payload) {
        ClientPacketDistributor.sendToServer(payload);
    }

    /* Switches a slot on or off by activating the command power's toggle
     * ability bound to that slot. */
    private void toggle(int slot) {
        Power power = PowerRegistry.get("command");
        if (power == null) {
            return;
        }
        // The toggle is sent as the ability index of the command power's toggle bound to this
        // slot. With no such power or ability, nothing is sent.
        for (int i = 0; i < power.abilityCount(); i++) {
            if (power.ability(i) instanceof RuleToggleAbility toggle && toggle.slotIndex() == slot) {
                send(new ActivateAbilityPayload(i));
                return;
            }
        }
    }

}
