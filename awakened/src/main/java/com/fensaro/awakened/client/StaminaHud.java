package com.fensaro.awakened.client;

import com.fensaro.awakened.client.HudPlacement.Box;
import com.fensaro.awakened.client.screen.GuiPanels;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.fensaro.awakened.core.power.PowerResource;
import com.fensaro.awakened.core.stamina.StaminaResource;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * HUD layer for the local player's power: the stamina bar, the ability bar,
 * the active ability icon and the vertical resource gauge. Each is a
 * {@link Part} the player can place freely; the same drawing serves the live
 * HUD and the placement preview.
 */
public final class StaminaHud implements GuiLayer {

    // ── Layout ──────────────────────────────────────────────────────────

    private static final int BAR_WIDTH = 182;
    private static final int BAR_HEIGHT = 6;
    private static final int BOTTOM_OFFSET = 64;

    // ── Colors (ARGB) ───────────────────────────────────────────────────

    private static final int COLOR_BG = 0xAA000000;
    private static final int COLOR_BORDER = 0xFF202020;

    private static final int COLOR_FLASH = 0xFFFF5555;

    /** Headline colour while a fail reason is shown. */
    private static final int COLOR_REASON = 0xFFFF6B6B;

    /** Colour for abilities above the current mastery level. */
    private static final int COLOR_LOCKED = 0xFFCC7777;

    private static final int COLOR_DIM = 0xFFBFBFBF;
    /** The ceiling notch on the resource bar and gauge. */
    private static final int COLOR_LIMIT = 0xFFFFFFFF;
    private static final int LIMIT_PROUD = 2;
    /** Wash over the span above the resource ceiling. */
    private static final int COLOR_UNREACHABLE = 0xAA101010;
    private static final int COLOR_COOLDOWN = 0xFF7FCFFF;

    // ── Ability icon ────────────────────────────────────────────────────

    private static final int ICON = 16;
    private static final int HOTBAR_H = 22;
    private static final int ICON_GAP = 5;

    // ── Resource gauge ──────────────────────────────────────────────────

    private static final int GAUGE_W = 7;
    private static final int GAUGE_H = 60;
    /** Highest fill the gauge draws, as a multiple of its full height. */
    private static final float GAUGE_MAX = 2.3f;
    private static final int GAUGE_INSET = 16;
    /** Distance of the gauge foot below the screen's vertical centre. */
    private static final int GAUGE_DROP = 50;
    /** Gap between the column and the box's right edge. */
    private static final int GAUGE_RIGHT_GAP = 14;
    /** Distance of the column's centre from the box's right edge. */
    private static final int GAUGE_CENTRE_INSET = 18;
    /** Gap between the gauge foot and its caption. */
    private static final int GAUGE_LABEL_GAP = 4;
    /** Gap between the caption and the badge row. */
    private static final int GAUGE_BADGE_GAP = 3;
    /** Width reserved for the badge's item icon. */
    private static final int BADGE_ICON_W = 11;

    // ── Section ids ─────────────────────────────────────────────────────

    private static final String POWER_GROUP = "power_hud";

    // ── Positions ───────────────────────────────────────────────────────

    private static int shippedBarX(int screenW) {
        return (screenW - BAR_WIDTH) / 2;
    }

    private static int shippedBarY(int screenH) {
        return screenH - BOTTOM_OFFSET;
    }

    // ── Parts ───────────────────────────────────────────────────────────

    public static final StaminaBar STAMINA_BAR = new StaminaBar();
    public static final AbilityBar ABILITY_BAR = new AbilityBar();
    public static final AbilityIcon ABILITY_ICON = new AbilityIcon();
    public static final ResourceGauge RESOURCE_GAUGE = new ResourceGauge();

    private static final List<Part> PARTS =
            List.of(STAMINA_BAR, ABILITY_BAR, ABILITY_ICON, RESOURCE_GAUGE);

    /** Translucent band covering an ability icon while it cools down. */
    private static final int COLOR_COOLDOWN_SWEEP = 0xB0000000;

    // ── Render dispatch ────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        ClientPowerState state = ClientPowerState.get();
        // No player, a hidden GUI, or a player who is not awakened draws nothing. The same goes
        // for an unknown power id below.
        if (mc.player == null
                || mc.options.hideGui
                || !state.awakened()) return;

        Power power = PowerRegistry.get(state.powerId());
        if (power == null) return;

        // PARTS order is paint order. Each box is recomputed every frame from the current GUI
        // size.
        for (Part part : PARTS) {
            if (!part.hudVisible() || !part.shows(state, power)) continue;
            Box box = part.layout(guiGraphics.guiWidth(), guiGraphics.guiHeight());
            part.draw(guiGraphics, box, state, power);
        }
    }

    /** The local player's power, or {@code null} when not awakened or the id is unknown. */
    @Nullable
    private static Power localPower() {
        ClientPowerState state = ClientPowerState.get();
        return state.awakened() ? PowerRegistry.get(state.powerId()) : null;
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    /** The power's resource bar colour for the given fill. */
    private static int barColor(Power power, float fraction) {
        return power.resourceBarColor(Minecraft.getInstance().player, fraction);
    }

    /** How far the resource bar may currently fill, clamped to 0..1. */
    private static float barCeiling(Power power, ClientPowerState state) {
        float ceiling = power.resourceBarCeiling(Minecraft.getInstance().player,
                state.masteryLevel());
        // Clamped so a power cannot push the ceiling notch off either end of the bar.
        return Math.max(0f, Math.min(1f, ceiling));
    }

    /** Colour for the fill past the ceiling (0 = none). */
    private static int barOverColor(Power power, float fraction, float ceiling) {
        return power.resourceBarOverColor(Minecraft.getInstance().player,
                fraction, ceiling);
    }

    /** Whether the ability's cost can be paid from the power's resource right now. */
    private static boolean affordable(ClientPowerState state, Power power, Ability ability) {
        // With no power, cost is judged against plain stamina.
        PowerResource resource = power != null ? power.resource() : StaminaResource.INSTANCE;
        return resource.affordable(
                new PowerResource.Fill(state.stamina(), state.staminaMax(),
                        state.resourceFraction(), state.infiniteStamina()),
                ability.staminaCost());
    }

    /**
     * Draws a slot's cooldown: a band over the icon that shrinks as the
     * cooldown runs out, plus the remaining seconds.
     *
     * @return {@code true} when the slot is cooling down.
     */
    private static boolean drawCooldown(GuiGraphics g, Font font, ClientPowerState state,
                                        int slot, int iconX, int iconY) {
        int left = state.cooldownLeft(slot);
        if (left <= 0) return false;
        // At least 1px is covered while any cooldown remains, so a tiny fraction still shows.
        // Example: fraction 0.4 covers round(6.4) = 6px from the bottom.
        int covered = Math.max(1, Math.round(16 * state.cooldownFraction(slot)));
        g.fill(iconX, iconY + 16 - covered, iconX + 16, iconY + 16, COLOR_COOLDOWN_SWEEP);
        // Remaining ticks rounded up to whole seconds.
        String seconds = Integer.toString((left + 19) / 20);
        // Centred on the 16px icon, nudged 1px right. Example: 21 ticks left shows 2.
        g.drawString(font, seconds,
                iconX + (16 - font.width(seconds)) / 2 + 1, iconY + 4, COLOR_COOLDOWN, true);
        return true;
    }

    /** The icon id for an ability; web wings show a separate icon while enabled. */
    private static String iconId(Ability ability) {
        String id = ability.id();
        if ("web_wings".equals(id) && SpiderSwingController.wingsEnabled()) {
            return "web_wings_on";
        }
        return id;
    }

    /** A bar track: 1px border around a dark background. */
    private static void track(GuiGraphics g, int x0, int y0, int x1, int y1) {
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, COLOR_BORDER);
        g.fill(x0, y0, x1, y1, COLOR_BG);
    }

    /** A freely placed HUD section that can draw live state or a stand-in. */
    private interface Part extends FreeHud {
        /** Whether there is anything to show for this state and power. */
        boolean shows(ClientPowerState state, Power power);

        /** Draws the live state into the box. */
        void draw(GuiGraphics g, Box box, ClientPowerState state, Power power);

        /** Draws a placeholder when there is no live state to show. */
        void drawStandIn(GuiGraphics g, Box box);

        @Override
        default void drawPreview(GuiGraphics g, Box box) {
            ClientPowerState state = ClientPowerState.get();
            Power power = localPower();
            if (power != null && shows(state, power)) {
                draw(g, box, state, power);
            } else {
                drawStandIn(g, box);
            }
        }
    }

    /** The stamina bar, with the power's flat resource bar below it or in its place. */
    public static final class StaminaBar implements Part {

        private static final int RESOURCE_GAP = 3;
        private static final int RESOURCE_H = 4;
        private static final int RESOURCE_LABEL_LIFT = 2;
        private static final int RESOURCE_LABEL_GAP = 4;
        private static final int RESOURCE_TIER_GAP = 5;
        private static final int LOCK_HATCH_ALPHA = 0x66000000;
        private static final int COLOR_LOCK_EDGE = 0xFF9A9A9A;
        private static final int LOCK_HATCH_DASH = 2;
        private static final int LOCK_HATCH_PERIOD = 4;
        /** Ticks per step of the moving hatch on live locked stamina. */
        private static final int LOCK_HATCH_TICKS = 5;
        /** Narrowest locked span that still gets brackets and labels. */
        private static final int LOCK_BRACKET_MIN = 8;
        private static final float LOCK_LABEL_SCALE = 0.5f;
        private static int hatchPhase;

        private StaminaBar() {}

        @Override
        public String hudId() {
            return "stamina_hud";
        }

        @Override
        public HudSettings hudSettings() {
            return ClientConfig.HUD_STAMINA;
        }

        @Override
        public String hudGroup() {
            return POWER_GROUP;
        }

        @Override
        public boolean hudRelevant() {
            return localPower() != null;
        }

        @Override
        public boolean shows(ClientPowerState state, Power power) {
            return true;
        }

        /** Centred on the vanilla-style bar position above the hotbar. */
        @Override
        public Box defaultBox(int screenW, int screenH, int w, int h) {
            // Subtracting leftPad makes centreX(box) land on the vanilla bar centre even when the
            // label widens the box. Example: screenW 400, leftPad 91 gives x 109 and centre 200.
            return new Box(shippedBarX(screenW) + BAR_WIDTH / 2 - leftPad(),
                    shippedBarY(screenH), w, h);
        }

        @Override
        public int hudWidth() {
            return leftPad() + rightPad();
        }

        @Override
        public int hudHeight() {
            Power power = localPower();
            if (primaryResource(power)) {
                // When the resource bar takes the stamina row, the height also covers its label,
                // which is drawn 2px above the bar.
                return Math.max(BAR_HEIGHT, font().lineHeight - 2);
            }
            if (flatBar(power)) {
                // Stamina bar, 3px gap, then the resource bar or its lifted label, whichever is
                // taller.
                return BAR_HEIGHT + RESOURCE_GAP + Math.max(RESOURCE_H, font().lineHeight - 2);
            }
            return BAR_HEIGHT;
        }

        @Override
        public void draw(GuiGraphics g, Box box, ClientPowerState state, Power power) {
            draw(g, box, state, power, barShown(state, power));
        }

        /**
         * @param showBar whether the stamina bar itself is drawn; the flat
         *                resource bar is drawn regardless
         */
        private void draw(GuiGraphics g, Box box, ClientPowerState state, Power power,
                          boolean showBar) {
            int centre = centreX(box);
            int barY = box.y();
            int barX = centre - BAR_WIDTH / 2;

            if (showBar) {
                Player viewer = Minecraft.getInstance().player;
                String drain = power.staminaDrainLabel(viewer);
                boolean armed = drain != null && power.staminaDrainArmed(viewer);
                drawBar(g, state, barX, barY, power.themeColor(), armed);
                if (drain != null) drawDrain(g, font(), drain, barX, barY,
                        power.staminaDrainColor(viewer), armed);
                drawBarLines(g, font(), power.staminaBarLines(viewer), barX, barY,
                        power.themeColor());
            }
            if (flatBar(power)) {
                // Takes the stamina bar's row when the power has no stamina bar.
                boolean primary = primaryResource(power);
                drawResourceBar(g, font(), state, power, barX,
                        primary ? barY : barY + BAR_HEIGHT + RESOURCE_GAP, primary);
            }
        }

        @Override
        public void drawPreview(GuiGraphics g, Box box) {
            // The preview ignores the hide-when-full option so the bar stays placeable.
            ClientPowerState state = ClientPowerState.get();
            Power power = localPower();
            if (power != null) {
                // The preview shows the stamina bar whenever the resource has one, ignoring
                // hide-when-full, so it never vanishes during placement.
                draw(g, box, state, power, power.resource().showsStaminaBar());
            } else {
                drawStandIn(g, box);
            }
        }

        @Override
        public void drawStandIn(GuiGraphics g, Box box) {
            drawBar(g, ClientPowerState.get(), centreX(box) - BAR_WIDTH / 2,
                    box.y(), COLOR_DIM, false);
        }

        private int centreX(Box box) {
            return box.x() + leftPad();
        }

        /** Room left of the bar's centre, widened for the resource bar's label. */
        private int leftPad() {
            Power power = localPower();
            int pad = BAR_WIDTH / 2;
            if (flatBar(power)) {
                // The resource label is drawn left of the bar, 4px away, so the left pad grows by
                // its width.
                pad = Math.max(pad, BAR_WIDTH / 2 + RESOURCE_LABEL_GAP
                        + font().width(power.resourceBarLabel()));
            }
            return pad;
        }

        /** Room right of the bar's centre, widened for the resource bar's tier label. */
        private int rightPad() {
            Power power = localPower();
            int pad = BAR_WIDTH / 2;
            if (flatBar(power)) pad = Math.max(pad, BAR_WIDTH / 2 + RESOURCE_TIER_GAP + tierRoom(power));
            return pad;
        }

        /** Width of the widest tier label at its drawn scale. */
        private static int tierRoom(Power power) {
            // Example: a 20px-wide tier label at scale 0.75 reserves 15px.
            return Math.round(font().width(power.resourceBarTierRoom())
                    * power.resourceBarTierScale());
        }

        /** Whether the stamina bar is drawn, honouring the hide-when-full option. */
        private static boolean barShown(ClientPowerState state, @Nullable Power power) {
            if (power != null && !power.resource().showsStaminaBar()) return false;
            // A pool with max 0 never counts as full, so it is never hidden. A failure flash
            // always shows the bar.
            boolean full = state.staminaMax() > 0f && state.stamina() >= state.staminaMax();
            return !ClientConfig.HUD_HIDE_STAMINA_WHEN_FULL.get()
                    || !full
                    || state.flashTicks() > 0;
        }

        /** The power has a horizontal resource bar. */
        private static boolean flatBar(@Nullable Power power) {
            return power != null && power.hasResourceBar() && !power.resourceBarVertical();
        }

        /** The flat resource bar replaces the stamina bar. */
        private static boolean primaryResource(@Nullable Power power) {
            return flatBar(power) && !power.resource().showsStaminaBar();
        }

        @Nullable
        private static String tierLabel(ClientPowerState state, Power power) {
            return power.resourceBarTierLabel(state.resourceTier());
        }

        /** Track, fill, bonus stamina span and locked stamina span. */
        private static void drawBar(GuiGraphics g, ClientPowerState state,
                                    int x, int y, int theme, boolean draining) {
            track(g, x, y, x + BAR_WIDTH, y + BAR_HEIGHT);

            float max = state.staminaMax();
            // A zero or negative max draws an empty bar instead of dividing by zero.
            float fraction = max > 0f ? state.stamina() / max : 0f;
            fraction = Math.max(0f, Math.min(1f, fraction));

            int fillWidth = Math.round(BAR_WIDTH * fraction);
            int fillColor = state.flashTicks() > 0 ? COLOR_FLASH : theme;
            // A draining bar blinks lighter.
            if (draining && state.flashTicks() <= 0 && Power.hudBlinkOn()) {
                fillColor = GuiPanels.lighten(theme, DRAIN_LIGHTEN);
            }
            if (fillWidth > 0) {
                g.fill(x, y, x + fillWidth, y + BAR_HEIGHT, fillColor);
            }

            // Bonus stamina sits at the top of the pool: tint its span and mark where it starts.
            float bonus = state.staminaBonus();
            // Bonus under half a point is ignored, and the tint is suppressed during a failure
            // flash.
            if (bonus > 0.5f && max > 0f && state.flashTicks() <= 0) {
                // Bonus is the top slice of the pool. Example: max 100, bonus 20 gives baseWidth
                // round(182 * 0.8) = 146, and only fill past 146 is tinted.
                int baseWidth = Math.round(BAR_WIDTH * Math.max(0f, (max - bonus) / max));
                if (fillWidth > baseWidth) {
                    g.fill(x + baseWidth, y, x + fillWidth, y + BAR_HEIGHT, 0xFFFFE680);
                }
                g.fill(x + baseWidth, y - 1, x + baseWidth + 1, y + BAR_HEIGHT + 1, 0xFFFFF4C0);
            }
            drawLockedSpan(g, state, x, y, theme, max);
        }

        private static int hatchLastTick = -1;
        private static final float BAR_LINE_SCALE = 0.75f;
        private static final int BAR_LINE_H = 8;
        private static final int BAR_LINE_GAP = 3;
        private static final int DRAIN_GAP = 4;
        private static final int DRAIN_LIFT = 1;
        private static final float DRAIN_LIGHTEN = 0.45f;
        private static final float DRAIN_DIM = 0.55f;
        private static final int DEPOSIT_FLASH_TICKS = 8;
        private static final int DEPOSIT_FLASH_ALPHA = 210;
        private static final float DEPOSIT_FLASH_LIGHTEN = 0.75f;
        private static final float DEPOSIT_EPS = 0.0001f;

        /** Hatch offset; advances once per game tick while the locked stamina is live. */
        private static int hatchOffset(@Nullable Player viewer, boolean live) {
            int tick = viewer != null ? viewer.tickCount : 0;
            if (tick != hatchLastTick) {
                if (live) hatchPhase++;
                hatchLastTick = tick;
            }
            // The phase only advances when tickCount changes, so drawing the HUD and the preview
            // in one tick does not speed the hatch. It moves one step every 5 ticks and cycles
            // through 4 offsets. When the locked stamina is not live, the tick is still recorded
            // but the phase freezes.
            return hatchPhase / LOCK_HATCH_TICKS % LOCK_HATCH_PERIOD;
        }

        /**
         * Hatches the locked part of the stamina pool at the bar's right end,
         * bracketed, with the power's return label below and lock label inside.
         */
        private static void drawLockedSpan(GuiGraphics g, ClientPowerState state,
                                           int x, int y, int theme, float max) {
            // Locked stamina is clamped to 0..max, and spans of half a point or less are skipped.
            // The max check guards the division below.
            float locked = Math.min(max, Math.max(0f, state.staminaLocked()));
            if (locked <= 0.5f || max <= 0f) return;

            Player viewer = Minecraft.getInstance().player;
            Power power = localPower();
            boolean live = power != null && viewer != null && power.lockedStaminaLive(viewer);
            int x0 = x + Math.round(BAR_WIDTH * ((max - locked) / max));
            int x1 = x + BAR_WIDTH;
            if (x1 - x0 < 1) return;

            int hatch = theme & 0xFFFFFF | LOCK_HATCH_ALPHA;
            int offset = hatchOffset(viewer, live);
            for (int row = 0; row < BAR_HEIGHT; row++) {
                // Each row starts one period before x0 so a dash can begin left of the span and be
                // clipped at x0. Odd rows shift by the dash width, which staggers the rows.
                // Example, offset 0: even rows fill x0..x0+2, odd rows x0+2..x0+4.
                int start = x0 - LOCK_HATCH_PERIOD
                        + ((row % 2 == 0 ? 0 : LOCK_HATCH_DASH) + offset) % LOCK_HATCH_PERIOD;
                for (int px = start; px < x1; px += LOCK_HATCH_PERIOD) {
                    int from = Math.max(x0, px);
                    int to = Math.min(px + LOCK_HATCH_DASH, x1);
                    if (to > from) {
                        g.fill(from, y + row, to, y + row + 1, hatch);
                    }
                }
            }
            g.fill(x0, y - 1, x0 + 1, y + BAR_HEIGHT + 1, COLOR_LOCK_EDGE);
            // Spans narrower than 8px keep only the hatch and left edge, with no brackets or
            // labels.
            if (x1 - x0 < LOCK_BRACKET_MIN) return;

            Font font = font();
            g.drawString(font, "[", x0 + 1, y - 1, COLOR_LOCK_EDGE, false);
            g.drawString(font, "]", x1 - font.width("]"), y - 1, COLOR_LOCK_EDGE, false);

            // The first return label that fits inside the span, right-aligned under the bar.
            float returnLeft = x1;
            float inside = x0;
            float returnRight = x1;
            for (String candidate : power != null && viewer != null
                    ? power.lockedStaminaReturnLabels(viewer) : List.<String>of()) {
                float width = font.width(candidate);
                if (!(returnRight - width < inside)) {
                    returnLeft = returnRight - width;
                    g.drawString(font, candidate, Math.round(returnLeft), y + BAR_HEIGHT + 2,
                            theme & 0xFFFFFF | 0xFF000000, false);
                    returnLeft = x1;
                    break;
                }
            }

            String label = power != null && viewer != null ? power.lockedStaminaLabel(viewer) : "";
            if (!label.isEmpty()) {
                float width = font.width(label) * LOCK_LABEL_SCALE;
                float left = (x0 + x1) / 2f - width / 2f;
                // The lock label is drawn only if it ends at least 2px left of returnLeft.
                if (left + width + 2f <= returnLeft) {
                    HudText.scaled(g, font, label, left, y + 1f, LOCK_LABEL_SCALE, 0, 0,
                            COLOR_LOCK_EDGE, false);
                }
            }
        }

        /** Height of the annotation lines above the stamina bar. */
        static int barLinesHeight(int lines) {
            return BAR_LINE_GAP + lines * BAR_LINE_H;
        }

        /** Draws the annotation lines, scaled down, ending just above the bar. */
        private static void drawBarLines(GuiGraphics g, Font font, List<Component> lines,
                                          int x, int y, int theme) {
            if (lines.isEmpty()) return;
            float top = y - BAR_LINE_GAP - lines.size() * BAR_LINE_H;
            for (int i = 0; i < lines.size(); i++) {
                HudText.scaled(g, font, lines.get(i).getString(), x, top + i * BAR_LINE_H,
                        BAR_LINE_SCALE, 0, 0, theme, true);
            }
        }

        /** The drain label right of the bar: blinking when armed, dimmed otherwise. */
        private static void drawDrain(GuiGraphics g, Font font, String drain,
                                      int x, int y, int theme, boolean armed) {
            int color = armed
                    ? (Power.hudBlinkOn() ? GuiPanels.lighten(theme, DRAIN_LIGHTEN) : theme)
                    : GuiPanels.darken(theme, DRAIN_DIM);
            g.drawString(font, drain,
                    x + BAR_WIDTH + DRAIN_GAP, y - DRAIN_LIFT, color);
        }

        /**
         * The flat resource bar: fill (from the origin when two-sided), locked
         * spans, ticks, overflow, spend mark or trail, deposit flash, hold-reset
         * preview, ceiling, cooldown pulse, and the label, tier, badge and
         * cooldown texts around it.
         */
        private static void drawResourceBar(GuiGraphics g, Font font, ClientPowerState state,
                                            Power power, int x, int y, boolean primary) {
            int h = primary ? BAR_HEIGHT : RESOURCE_H;
            track(g, x, y, x + BAR_WIDTH, y + h);
            // raw may exceed 1. The main fill stops at the bar's end, and the excess is laid over
            // from the left further down.
            float raw = Math.max(0f, state.resourceFraction());
            Player viewer = Minecraft.getInstance().player;
            // Origin is clamped to 0..1, and any origin above 0 makes the bar two-sided. The fill
            // then spans between origin and value. Example: origin 0.5 and raw 0.3 fill pixels
            // 55..91.
            float origin = Math.min(1f, Math.max(0f, power.resourceBarOrigin()));
            boolean twoSided = origin > 0f;
            // Must run before drawDeposit so this frame's change is recorded before the flash is
            // drawn.
            trackDeposit(state, viewer, raw, twoSided);

            int color = barColor(power, raw);
            if (viewer != null && power.resourceBarFlashing(viewer) && Power.hudBlinkOn()) {
                color = GuiPanels.lighten(color, 0.5f);
            }
            // Only a bar that replaces the stamina bar takes over its failure flash colour.
            if (primary && state.flashTicks() > 0) {
                color = COLOR_FLASH;
            }

            // Later fills paint over earlier ones. Wash, hatch, ticks, edges, overfill, mark,
            // flash and ceiling are layered in that order.
            int fillWidth = Math.round(BAR_WIDTH * Math.min(1f, raw));
            int originPx = Math.round(BAR_WIDTH * origin);
            int fill0 = twoSided ? Math.min(originPx, fillWidth) : 0;
            int fill1 = twoSided ? Math.max(originPx, fillWidth) : fillWidth;
            if (fill1 > fill0) {
                g.fill(x + fill0, y, x + fill1, y + h, color);
            }

            int mastery = state.masteryLevel();
            float locked = Math.min(1f, Math.max(0f, power.resourceBarLockedFrom(viewer, mastery)));
            int lockedX = x + Math.round(BAR_WIDTH * locked);
            if (lockedX < x + BAR_WIDTH) {
                g.fill(lockedX, y, x + BAR_WIDTH, y + h, COLOR_LOCKED_WASH);
            }
            float lockedLow = Math.min(1f, Math.max(0f, power.resourceBarLockedBelow(viewer, mastery)));
            int lockedLowX = x + Math.round(BAR_WIDTH * lockedLow);
            if (lockedLowX > x) {
                g.fill(x, y, lockedLowX, y + h, COLOR_LOCKED_WASH);
            }
            if (twoSided) {
                hatch(g, x, lockedLowX, y, h);
                hatch(g, lockedX, x + BAR_WIDTH, y, h);
            }

            for (float t : power.resourceBarTicks()) {
                // Ticks at or beyond the ends are skipped. A tick counts as reached when it lies
                // inside the filled span, so two-sided fills light ticks between origin and value.
                if (t <= 0f || t >= 1f) continue;
                int tx = x + Math.round(BAR_WIDTH * t);
                boolean reached = tx >= x + fill0 && tx <= x + fill1;
                g.fill(tx, y, tx + 1, y + h,
                        reached ? GuiPanels.lighten(color, TICK_LIGHTEN) : COLOR_TICK_EMPTY);
            }
            if (twoSided) {
                g.fill(x + originPx, y - 1, x + originPx + 1, y + h + 1, COLOR_ORIGIN);
            }
            if (lockedX < x + BAR_WIDTH) {
                g.fill(lockedX, y, lockedX + 1, y + h, COLOR_LOCKED_EDGE);
            }
            if (lockedLowX > x) {
                g.fill(lockedLowX - 1, y, lockedLowX, y + h, COLOR_LOCKED_EDGE);
            }

            // Fill above full is laid over the bar from the left.
            if (raw > 1f) {
                float over = Math.min(1f, raw - 1f);
                int overWidth = Math.round(BAR_WIDTH * over);
                if (overWidth > 0) {
                    g.fill(x, y, x + overWidth, y + h, 0xFFFFF2C0);
                }
            }

            float mark = Math.max(0f, state.resourceMark());
            if (power.resourceBarMarkTrails()) {
                drawSpendTrail(g, x, y, h, fillWidth, color, trackSpend(state, viewer, mark));
            } else {
                // The mark is capped at the fill and drawn leftward from the fill's edge. Example:
                // raw 0.6 and mark 0.2 tint pixels 73..109.
                int markWidth = Math.round(BAR_WIDTH * Math.min(mark, Math.min(1f, raw)));
                if (markWidth > 0) {
                    int mx0 = Math.max(x, x + fillWidth - markWidth);
                    g.fill(mx0, y, x + fillWidth, y + h, 0xFFFFE680);
                }
            }
            drawDeposit(g, x, y, h, color);
            if (twoSided && power.resourceBarHoldResets()) {
                drawHoldReset(g, x, y, h, fillWidth, originPx);
            }

            float ceiling = barCeiling(power, state);
            if (ceiling < 1f) {
                int cx0 = x + Math.round(BAR_WIDTH * ceiling);
                g.fill(cx0, y, x + BAR_WIDTH, y + h, COLOR_UNREACHABLE);
                // 0 from barOverColor means no overfill colour. It is only asked for when raw
                // passes the ceiling.
                int over = raw > ceiling ? barOverColor(power, raw, ceiling) : 0;
                if (over != 0 && x + fillWidth > cx0) {
                    g.fill(cx0, y, x + fillWidth, y + h, over);
                }
                // The 2px notch is kept 1px inside each end so it stays over the track. Ceiling 0
                // draws it at x..x+2.
                int nx = Math.max(x + 1, Math.min(cx0, x + BAR_WIDTH - 1));
                g.fill(nx - 1, y - 2, nx + 1, y + h + 2, COLOR_LIMIT);
            }

            // Pulsing wash while the resource is on cooldown (3 second period).
            int cooldownSeconds = state.resourceCooldownSeconds();
            if (cooldownSeconds > 0) {
                float phase = Minecraft.getInstance().player.tickCount % 60 / 60f;
                // One sine cycle per 60 ticks. Alpha swings between 40 and 75 over the cooldown
                // colour's RGB.
                int alpha = 40 + Math.round(35f * (0.5f + 0.5f * Mth.sin(phase * 6.2831855f)));
                g.fill(x, y, x + BAR_WIDTH, y + h, alpha << 24 | 0x7FCFFF);
            }

            int textY = y - RESOURCE_LABEL_LIFT;
            Component label = power.resourceBarLabel();
            g.drawString(font, label, x - RESOURCE_LABEL_GAP - font.width(label), textY, color);
            String tier = tierLabel(state, power);
            int rightX = x + BAR_WIDTH + RESOURCE_TIER_GAP;
            if (tier != null) {
                float scale = power.resourceBarTierScale();
                int tierColor = viewer != null
                        ? power.resourceBarTierColor(viewer, state.resourceTier()) : color;
                if (scale == 1f) {
                    g.drawString(font, tier, rightX, textY, tierColor);
                } else {
                    // Scaled text grows from its top edge, so lifting by half the extra height
                    // keeps it on the label's line. Example: lineHeight 9 at scale 1.5 lifts 2px.
                    // A scale below 1 gives a negative lift, which moves the text down.
                    int lift = Math.round(font.lineHeight * (scale - 1f) / 2f);
                    HudText.scaled(g, font, tier, rightX, textY - lift, scale, 0, 0, tierColor, true);
                }
                // Advances past the scaled tier width so the badge and cooldown text start after
                // it.
                rightX += Math.round(font.width(tier) * power.resourceBarTierScale()) + RESOURCE_TIER_GAP;
            }
            Component badge = viewer == null ? null : power.resourceBarBadge(viewer, raw);
            if (badge != null) {
                g.drawString(font, badge, rightX, y - 1, color);
            }
            if (cooldownSeconds > 0) {
                g.drawString(font, Component.translatable("awakened.hud.cooldown_short", cooldownSeconds),
                        rightX, textY, COLOR_COOLDOWN);
            }
        }

        private static String depositPowerId = "";
        private static float depositLast = -1f;
        private static float depositFrom;
        private static float depositTo;
        private static int depositAt = Integer.MIN_VALUE;
        private static WeakReference<Player> depositViewer = new WeakReference<>(null);
        private static final int HATCH_STEP = 3;
        private static final int SPEND_TRAIL_FADE_TICKS = 10;
        private static final int SPEND_TRAIL_ALPHA = 130;
        private static final float SPEND_EPS = 0.0001f;
        private static float spendLive;
        private static float spendFading;

        /**
         * Records resource gains (and, for two-sided bars, losses) so the
         * changed span can flash; resets on a new viewer or power.
         */
        private static void trackDeposit(ClientPowerState state, @Nullable Player viewer,
                                         float raw, boolean twoSided) {
            if (viewer == null) return;
            // A new viewer or power only records the current value as the baseline and cancels any
            // flash. Otherwise the first frame would flash the whole span from the old value.
            if (depositViewer.get() != viewer) {
                depositViewer = new WeakReference<>(viewer);
                depositPowerId = state.powerId();
                depositLast = raw;
                depositAt = Integer.MIN_VALUE;
                return;
            }
            if (!depositPowerId.equals(state.powerId())) {
                depositPowerId = state.powerId();
                depositLast = raw;
                depositAt = Integer.MIN_VALUE;
                return;
            }
            // The initial depositLast of -1 marks "no baseline yet", so the first reading is
            // stored without a flash.
            if (depositLast < 0f) {
                depositLast = raw;
                return;
            }
            // Only rises count as deposits on one-sided bars. Two-sided bars also flash drops,
            // since their fill moves both ways from the origin.
            if (raw > depositLast + DEPOSIT_EPS) {
                // Gains in quick succession extend the flash from its earlier start.
                depositFrom = !twoSided && depositFade(viewer) > 0f
                        ? Math.min(depositFrom, depositLast) : depositLast;
                depositTo = raw;
                depositAt = viewer.tickCount;
            } else if (twoSided && raw < depositLast - DEPOSIT_EPS) {
                depositFrom = depositLast;
                depositTo = raw;
                depositAt = viewer.tickCount;
            }
            depositLast = raw;
        }

        /** 1 right after a deposit, fading to 0 over {@link #DEPOSIT_FLASH_TICKS}. */
        private static float depositFade(@Nullable Player viewer) {
            if (viewer == null || depositAt == Integer.MIN_VALUE) return 0f;
            int age = viewer.tickCount - depositAt;
            // A negative age, as after tickCount restarts, counts as expired. Fade is 1 at age 0
            // and 0.125 at age 7.
            return age >= 0 && age < DEPOSIT_FLASH_TICKS ? 1f - age / (float) DEPOSIT_FLASH_TICKS : 0f;
        }

        private static void drawDeposit(GuiGraphics g, int x, int y, int h, int color) {
            float fade = depositFade(Minecraft.getInstance().player);
            if (fade <= 0f) return;
            float lo = Math.min(depositFrom, depositTo);
            float hi = Math.max(depositFrom, depositTo);
            int x0 = x + Math.round(BAR_WIDTH * Math.max(0f, Math.min(1f, lo)));
            int x1 = x + Math.round(BAR_WIDTH * Math.max(0f, Math.min(1f, hi)));
            if (x1 <= x0) return;
            int alpha = Math.round(DEPOSIT_FLASH_ALPHA * fade);
            g.fill(x0, y, x1, y + h,
                    alpha << 24 | GuiPanels.lighten(color, DEPOSIT_FLASH_LIGHTEN) & 0xFFFFFF);
        }

        /** Lines above and below the bar showing how far a held reset has moved the fill toward the origin. */
        private static void drawHoldReset(GuiGraphics g, int x, int y, int h, int fillWidth, int originPx) {
            float p = ClientInputHandler.secondaryHoldProgress();
            if (p <= 0f || fillWidth == originPx) return;
            // The head moves from the fill edge toward the origin by the hold progress. Example:
            // fill 55, origin 91, p 0.5 gives head 73. The +1 includes the head pixel.
            int head = fillWidth + Math.round((originPx - fillWidth) * p);
            int a = Math.min(fillWidth, head);
            int b = Math.max(fillWidth, head);
            g.fill(x + a, y - 1, x + b + 1, y, COLOR_HOLD_RESET);
            g.fill(x + a, y + h, x + b + 1, y + h + 1, COLOR_HOLD_RESET);
        }

        /** Diagonal dot hatch over a locked span. */
        private static void hatch(GuiGraphics g, int x0, int x1, int y, int h) {
            for (int r = 0; r < h; r++) {
                // Row r starts 2 - r % 3 pixels in, so dots step one pixel left per row and form
                // diagonals.
                for (int px = x0 + (HATCH_STEP - 1 - r % HATCH_STEP); px < x1; px += HATCH_STEP) {
                    g.fill(px, y + r, px + 1, y + r + 1, COLOR_LOCKED_HATCH);
                }
            }
        }

        private static int spendEndedAt = Integer.MIN_VALUE;
        private static WeakReference<Player> spendViewer = new WeakReference<>(null);
        private static String spendPowerId = "";
        private static final float TICK_LIGHTEN = 0.45f;
        private static final int COLOR_TICK_EMPTY = 0xFF3C3C3C;
        private static final int COLOR_LOCKED_WASH = 0xB0101010;
        private static final int COLOR_LOCKED_EDGE = 0xFF9A9A9A;
        private static final int COLOR_ORIGIN = 0xFFE8E8E8;
        private static final int COLOR_LOCKED_HATCH = 0x66A0A0A0;
        private static final int COLOR_HOLD_RESET = 0xE6FFFFFF;

        /**
         * Follows the spend mark so it can fade out after it clears.
         *
         * @return {size, opacity} of the trail to draw
         */
        private static float[] trackSpend(ClientPowerState state, @Nullable Player viewer, float mark) {
            if (viewer == null) {
                return new float[]{0f, 0f};
            }
            // Switching viewer or power drops any live or fading trail so it cannot carry over.
            if (spendViewer.get() != viewer || !spendPowerId.equals(state.powerId())) {
                spendViewer = new WeakReference<>(viewer);
                spendPowerId = state.powerId();
                spendLive = 0f;
                spendEndedAt = Integer.MIN_VALUE;
            }
            // While the mark is live, the trail is the mark itself at full opacity. This also
            // cancels any earlier fade.
            if (mark > SPEND_EPS) {
                spendLive = mark;
                spendEndedAt = Integer.MIN_VALUE;
                return new float[]{mark, 1f};
            }
            // On the first frame the mark clears, its last size is kept and the fade clock starts.
            // The trail then fades linearly over 10 ticks.
            if (spendLive > SPEND_EPS) {
                spendFading = spendLive;
                spendEndedAt = viewer.tickCount;
                spendLive = 0f;
            }
            if (spendEndedAt == Integer.MIN_VALUE) {
                return new float[]{0f, 0f};
            }
            int age = viewer.tickCount - spendEndedAt;
            float fade = age >= 0 && age < SPEND_TRAIL_FADE_TICKS
                    ? 1f - age / (float) SPEND_TRAIL_FADE_TICKS : 0f;
            return new float[]{spendFading, fade};
        }

        /** The spent span, drawn translucent just past the fill. */
        private static void drawSpendTrail(GuiGraphics g, int x, int y, int h, int fillWidth,
                                           int color, float[] trail) {
            if (trail[1] <= 0f) return;
            int x0 = x + fillWidth;
            // The trail starts at the fill's edge and is cut at the bar's right end.
            int x1 = x + Math.min(BAR_WIDTH, fillWidth + Math.round(BAR_WIDTH * trail[0]));
            if (x1 <= x0) return;
            int alpha = Math.round(SPEND_TRAIL_ALPHA * trail[1]);
            g.fill(x0, y, x1, y + h, alpha << 24 | color & 0xFFFFFF);
        }
    }

    /** The headline naming the active ability, with the ability tray below it. */
    public static final class AbilityBar implements Part {

        /** Rows taken by the headline at the top of the box. */
        private static final int HEADLINE_LIFT = 11;
        private static final int TRAY_GAP = 6;
        /** A tray cell: the 16px icon plus the label line. */
        private static final int CELL_W = 22;
        private static final int CELL_H = 26;
        private static final int CELL_GAP = 3;
        /** Width the cell's bottom label may take. */
        private static final int LABEL_ROOM = 24;
        private static final int LIT_WASH_ALPHA = 0x4D000000;
        private static final int LIT_RING_ALPHA = 0xCC000000;

        private AbilityBar() {}

        @Override
        public String hudId() {
            return "ability_hud";
        }

        @Override
        public HudSettings hudSettings() {
            return ClientConfig.HUD_ABILITY_BAR;
        }

        @Override
        public String hudGroup() {
            return POWER_GROUP;
        }

        @Override
        public boolean hudRelevant() {
            return localPower() != null;
        }

        @Override
        public boolean shows(ClientPowerState state, Power power) {
            return true;
        }

        /** Whether this bar's headline is visible to show fail reasons. */
        public boolean showsFailReason() {
            return hudVisible() && localPower() != null;
        }

        /** Directly above the stamina bar's default spot. */
        @Override
        public Box defaultBox(int screenW, int screenH, int w, int h) {
            // Same centring as the stamina bar. The box ends at the bar's top, so its height,
            // including the annotation-line room, stacks upward.
            return new Box(shippedBarX(screenW) + BAR_WIDTH / 2 - leftPad(),
                    shippedBarY(screenH) - h, w, h);
        }

        @Override
        public int hudWidth() {
            return leftPad() + rightPad();
        }

        @Override
        public int hudHeight() {
            Power power = localPower();
            return HEADLINE_LIFT + (trayShown(power) ? CELL_H + TRAY_GAP : 0) + barLineRoom(power);
        }

        /** Room for the stamina bar's annotation lines. */
        private static int barLineRoom(Power power) {
            int lines = power == null ? 0 : power.staminaBarLineRoom(
                    ClientPowerState.get().masteryLevel());
            return lines > 0 ? StaminaBar.barLinesHeight(lines) : 0;
        }

        @Override
        public void draw(GuiGraphics g, Box box, ClientPowerState state, Power power) {
            Font font = font();
            int centre = centreX(box);
            int theme = power.themeColor();

            drawHeadline(g, font, state, power, centre, box.y(), theme);
            if (trayShown(power)) drawTray(g, font, state, power, centre,
                    box.y() + HEADLINE_LIFT, theme);
        }

        @Override
        public void drawStandIn(GuiGraphics g, Box box) {
            g.drawCenteredString(font(), headline(ClientPowerState.get(), null),
                    centreX(box), box.y(), COLOR_DIM);
        }

        private int centreX(Box box) {
            return box.x() + leftPad();
        }

        /** Room left of centre: half the bar, tray or headline, whichever is widest. */
        private int leftPad() {
            Font font = font();
            ClientPowerState state = ClientPowerState.get();
            Power power = localPower();
            int pad = BAR_WIDTH / 2;
            if (trayShown(power)) pad = Math.max(pad, trayLeft(trayWidth(power)));
            return Math.max(pad, font.width(headline(state, power)) / 2);
        }

        /** Room right of centre: half the bar, tray or headline, whichever is widest. */
        private int rightPad() {
            Font font = font();
            ClientPowerState state = ClientPowerState.get();
            Power power = localPower();
            int pad = BAR_WIDTH / 2;
            if (trayShown(power)) pad = Math.max(pad, trayWidth(power) / 2);
            int headW = font.width(headline(state, power));
            // drawCenteredString puts width/2 left of centre, so the right side gets the
            // remainder. Example: width 41 gives 20 left and 21 right.
            return Math.max(pad, headW - headW / 2);
        }

        private static boolean trayShown(@Nullable Power power) {
            return power != null && !ClientConfig.HUD_ICONS_OFF.get();
        }

        private static int trayWidth(@Nullable Power power) {
            int slots = power == null ? 0 : power.abilityCount();
            // Example: 4 slots take 4 * 22 + 3 * 3 = 97px. trayLeft then puts 49px left of centre.
            return slots <= 0 ? 0 : slots * CELL_W + (slots - 1) * CELL_GAP;
        }

        /** Part of the tray left of centre; odd widths put the extra pixel here. */
        private static int trayLeft(int trayW) {
            return trayW - trayW / 2;
        }

        /**
         * One cell per ability: icon, lock/cooldown/unaffordable overlays,
         * lit mark, and the unlock level or cost below.
         */
        private static void drawTray(GuiGraphics g, Font font, ClientPowerState state,
                                     Power power, int centre, int trayY, int theme) {
            int slots = power.abilityCount();
            int trayX = centre - trayLeft(trayWidth(power));

            for (int slot = 0; slot < slots; slot++) {
                Ability ability = power.ability(slot);
                if (ability == null) continue;
                boolean active = slot == state.activeSlot();
                boolean locked = state.masteryLevel() < ability.unlockLevel();
                boolean afford = StaminaHud.affordable(state, power, ability);
                boolean lit = !locked && power.abilityLitOnClient(
                        Minecraft.getInstance().player, slot);

                int x0 = trayX + slot * (CELL_W + CELL_GAP);
                int border = active ? theme
                        : locked ? 0xFF5A3A3A : COLOR_BORDER;
                int bg = active ? 0xCC0E0E0E : 0x99000000;
                g.fill(x0 - 1, trayY - 1, x0 + CELL_W + 1, trayY + CELL_H + 1, border);
                g.fill(x0, trayY, x0 + CELL_W, trayY + CELL_H, bg);

                // (22 - 16) / 2 = 3px inset centres the icon in the cell.
                int iconX = x0 + (CELL_W - 16) / 2;
                int iconY = trayY + 2;
                g.blit(AbilityIcons.of(iconId(ability)), iconX, iconY, iconX + 16, iconY + 16,
                        0f, 1f, 0f, 1f);
                if (locked) {
                    g.fill(iconX, iconY, iconX + 16, iconY + 16, 0xB0000000);
                } else if (!drawCooldown(g, font, state, slot, iconX, iconY) && active && !afford) {
                    // Red wash: the active ability can't be paid for.
                    g.fill(iconX, iconY, iconX + 16, iconY + 16, 0x60D03030);
                }
                if (lit) {
                    drawLit(g, iconX, iconY, theme);
                }

                // Bottom label: the unlock level when locked, else the tier label or cost.
                int cx = x0 + CELL_W / 2;
                String bottom;
                int bottomColor;
                if (locked) {
                    bottom = "Lv" + ability.unlockLevel();
                    bottomColor = COLOR_LOCKED;
                } else {
                    String level = ability.trayLabel(state.resourceTier());
                    bottom = level != null ? level : ability.costLabel(Minecraft.getInstance().player);
                    bottomColor = !afford ? COLOR_FLASH
                            : active ? theme : COLOR_DIM;
                }
                // The label sits on the cell's bottom 8px and is fitted to 24px, slightly wider
                // than the cell.
                HudText.fitCentered(g, font, bottom, cx, trayY + CELL_H - 8, LABEL_ROOM, bottomColor);
            }
        }

        /** Marks a lit ability: a faint theme wash plus a theme ring around the icon. */
        private static void drawLit(GuiGraphics g, int iconX, int iconY, int theme) {
            g.fill(iconX, iconY, iconX + 16, iconY + 16, LIT_WASH_ALPHA | (theme & 0xFFFFFF));
            int ring = LIT_RING_ALPHA | (theme & 0xFFFFFF);
            g.fill(iconX - 1, iconY - 1, iconX + 16 + 1, iconY, ring);
            g.fill(iconX - 1, iconY + 16, iconX + 16 + 1, iconY + 16 + 1, ring);
            g.fill(iconX - 1, iconY, iconX, iconY + 16, ring);
            g.fill(iconX + 16, iconY, iconX + 16 + 1, iconY + 16, ring);
        }

        private static void drawHeadline(GuiGraphics g, Font font, ClientPowerState state,
                                         Power power, int centre, int y, int theme) {
            g.drawCenteredString(font, headline(state, power),
                    centre, y, headlineColor(state, power, theme));
        }

        /** The fail reason while flashing, otherwise the active slot and ability name. */
        private static Component headline(ClientPowerState state, @Nullable Power power) {
            if (power == null) {
                return Component.translatable("awakened.hud.ability_hud_empty");
            }
            // A failure message overrides the ability name for the whole flash.
            if (state.flashTicks() > 0) {
                return state.failMessage();
            }
            Ability ability = power.ability(state.activeSlot());
            // No ability in the active slot falls back to the power's name. Slot numbers are shown
            // 1-based.
            if (ability == null) return power.displayName();
            if (ClientConfig.HUD_ABILITY_NUMBER_ONLY.get()) {
                return Component.translatable("awakened.hud.slot_short",
                        state.activeSlot() + 1, power.abilityCount());
            }
            Component own = ability.displayName(Minecraft.getInstance().player);
            Component name = state.masteryLevel() < ability.unlockLevel()
                    ? Component.translatable("awakened.hud.locked", own) : own;
            return Component.translatable("awakened.hud.slot",
                    state.activeSlot() + 1, power.abilityCount(), name);
        }

        private static int headlineColor(ClientPowerState state, Power power, int theme) {
            if (state.flashTicks() > 0) {
                return COLOR_REASON;
            }
            Ability ability = power.ability(state.activeSlot());
            if (ability == null) return theme;
            if (state.masteryLevel() < ability.unlockLevel()) {
                return COLOR_LOCKED;
            }
            boolean afford = StaminaHud.affordable(state, power, ability);
            return afford ? theme : COLOR_FLASH;
        }
    }

    /** The active ability's icon beside the hotbar, used when the tray icons are off. */
    public static final class AbilityIcon implements Part {

        private AbilityIcon() {}

        @Override
        public String hudId() {
            return "ability_icon";
        }

        @Override
        public HudSettings hudSettings() {
            return ClientConfig.HUD_ABILITY_ICON;
        }

        @Override
        public boolean hudRelevant() {
            return ClientConfig.HUD_ICONS_OFF.get();
        }

        @Override
        public boolean shows(ClientPowerState state, Power power) {
            // Only shown while tray icons are off, since the tray already shows the active icon.
            return ClientConfig.HUD_ICONS_OFF.get() && power.ability(state.activeSlot()) != null;
        }

        /** Just right of the hotbar. */
        @Override
        public Box defaultBox(int screenW, int screenH, int w, int h) {
            // 91 is half of the 182px hotbar, so x starts 5px past its right end.
            return new Box(screenW / 2 + 91 + ICON_GAP, screenH - HOTBAR_H + 3, w, h);
        }

        @Override
        public int hudWidth() {
            return ICON;
        }

        @Override
        public int hudHeight() {
            return ICON;
        }

        @Override
        public void draw(GuiGraphics g, Box box, ClientPowerState state, Power power) {
            Ability ability = power.ability(state.activeSlot());
            if (ability == null) return;

            boolean locked = state.masteryLevel() < ability.unlockLevel();
            boolean afford = StaminaHud.affordable(state, power, ability);
            boolean lit = !locked && power.abilityLitOnClient(
                    Minecraft.getInstance().player, state.activeSlot());

            int iconX = box.x();
            int iconY = box.y();
            drawTile(g, iconX, iconY);
            g.blit(AbilityIcons.of(iconId(ability)), iconX, iconY, iconX + ICON, iconY + ICON, 0f, 1f, 0f, 1f);
            if (locked) {
                g.fill(iconX, iconY, iconX + ICON, iconY + ICON, 0xB0000000);
            } else if (!drawCooldown(g, font(), state, state.activeSlot(), iconX, iconY) && !afford) {
                g.fill(iconX, iconY, iconX + ICON, iconY + ICON, 0x60D03030);
            }
            if (lit) {
                AbilityBar.drawLit(g, iconX, iconY, power.themeColor());
            }
        }

        @Override
        public void drawStandIn(GuiGraphics g, Box box) {
            drawTile(g, box.x(), box.y());
        }

        /** Border and panel behind the icon. */
        private static void drawTile(GuiGraphics g, int iconX, int iconY) {
            g.fill(iconX - 2, iconY - 2, iconX + ICON + 2, iconY + ICON + 2, COLOR_BORDER);
            g.fill(iconX - 1, iconY - 1, iconX + ICON + 1, iconY + ICON + 1, 0xCC0E0E0E);
        }
    }

    /** The vertical resource gauge, with its caption and badge below it. */
    public static final class ResourceGauge implements Part {

        /** Room above the column for fill beyond full, up to {@link #GAUGE_MAX}. */
        private static final int OVERSHOOT_ROOM = fillHeight(GAUGE_MAX) - GAUGE_H;
        private static final int COLOR_RESERVED = 0x33FFFFFF;
        private static final int HATCH_PITCH = 3;
        private static final int HATCH_DASH = 2;

        private ResourceGauge() {}

        @Override
        public String hudId() {
            return "resource_gauge";
        }

        @Override
        public HudSettings hudSettings() {
            return ClientConfig.HUD_RESOURCE_GAUGE;
        }

        @Override
        public boolean hudRelevant() {
            return gauge(localPower());
        }

        @Override
        public boolean shows(ClientPowerState state, Power power) {
            return gauge(power);
        }

        /** At the right screen edge, foot {@link #GAUGE_DROP} below the centre. */
        @Override
        public Box defaultBox(int screenW, int screenH, int w, int h) {
            // The foot sits at screenH/2 + 50, and the box top is foot - 60 - 78. Example: screenH
            // 240 puts the foot at 170 and the box top at 32.
            return new Box(screenW - 2 - w,
                    screenH / 2 + GAUGE_DROP - GAUGE_H - OVERSHOOT_ROOM, w, h);
        }

        /** Wide enough for the column and for the caption centred under it. */
        @Override
        public int hudWidth() {
            // The width takes the column plus its right gap, or the room for the caption centred
            // 18px from the right edge, whichever is larger.
            return Math.max(GAUGE_W + GAUGE_RIGHT_GAP,
                    GuiPanels.roomForCentred(GAUGE_CENTRE_INSET, font().width(caption(localPower()))));
        }

        @Override
        public int hudHeight() {
            return OVERSHOOT_ROOM + GAUGE_H + below();
        }

        @Override
        public void draw(GuiGraphics g, Box box, ClientPowerState state, Power power) {
            Font font = font();
            int x0 = barLeft(box), x1 = x0 + GAUGE_W, centre = x0 + GAUGE_W / 2;
            int bottomY = footY(box), trackTop = bottomY - GAUGE_H;
            float raw = Math.max(0f, state.resourceFraction());
            int color = barColor(power, raw);

            drawTrack(g, box, bottomY);
            int fillH = fillHeight(raw);
            int top = bottomY - fillH;
            if (fillH > 0) g.fill(x0, top, x1, bottomY, color);

            // The full mark at the top of the track.
            g.fill(x0 - 2, trackTop - 1, x1 + 2, trackTop, COLOR_LIMIT);
            float mark = Math.max(0f, state.resourceMark());
            if (power.resourceBarMarkTrails()) {
                // A fading span above the fill for what was just spent.
                float[] trail = StaminaBar.trackSpend(state, Minecraft.getInstance().player, mark);
                // The trail is capped at the space left between the fill top and the track top. An
                // overfilled column leaves no room, so it gets no trail.
                int trailH = Math.min(top - trackTop, Math.round(GAUGE_H * trail[0]));
                if (trail[1] > 0f && trailH > 0) {
                    // 0x82 is 130, the same peak alpha as the flat bar's spend trail.
                    int alpha = Math.round(0x82 * trail[1]);
                    g.fill(x0, top - trailH, x1, top, alpha << 24 | (color & 0xFFFFFF));
                }
            } else {
                // A divider inside the fill marking the span below its top.
                int markH = Math.round(GAUGE_H * Math.min(mark, Math.min(GAUGE_MAX, raw)));
                if (markH > 0 && markH < fillH) {
                    int divY = top + markH;
                    g.fill(x0, divY, x1, divY + 1, 0xFFFFF4C0);
                }
            }

            float ceiling = barCeiling(power, state);
            if (ceiling < 1f) {
                // The ceiling is measured up from the foot, and the span above it up to the track
                // top is washed.
                int cy0 = bottomY - Math.round(GAUGE_H * ceiling);
                g.fill(x0, trackTop, x1, cy0, COLOR_UNREACHABLE);
                int over = raw > ceiling ? barOverColor(power, raw, ceiling) : 0;
                if (over != 0 && top < cy0) g.fill(x0, top, x1, cy0, over);
                // Kept 1px inside the track ends so the 2px notch stays over it.
                int ny = Math.max(trackTop + 1, Math.min(cy0, bottomY - 1));
                g.fill(x0 - 2, ny - 1, x1 + 2, ny + 1, COLOR_LIMIT);
            }
            Component label = caption(power);
            drawCaption(g, box, bottomY, label, color);

            Component badge = badge(power, raw);
            if (badge != null) {
                ItemStack icon = badgeIcon(power);
                int gap = icon.isEmpty() ? 0 : BADGE_ICON_W, total = gap + font.width(badge);
                // Centred on the column, kept inside the box's right edge.
                int sx = Math.min(centre - total / 2, box.right() - total);
                int by = bottomY + GAUGE_LABEL_GAP + font.lineHeight + GAUGE_BADGE_GAP;
                if (!icon.isEmpty()) {
                    // Push and pop bracket the translate and scale so later draws are unaffected.
                    // At 0.625 scale the 16px item takes 10px of the 11px slot.
                    g.pose().pushMatrix();
                    g.pose().translate(sx, by - 1f);
                    g.pose().scale(0.625f, 0.625f);
                    g.renderItem(icon, 0, 0);
                    g.pose().popMatrix();
                }
                g.drawString(font, badge, sx + gap, by, color);
            }
        }

        @Override
        public void drawStandIn(GuiGraphics g, Box box) {
            int bottomY = footY(box);
            drawTrack(g, box, bottomY);
            drawCaption(g, box, bottomY, caption(localPower()), COLOR_DIM);
        }

        /** Also shows the room reserved above the column for overfill. */
        @Override
        public void drawPreview(GuiGraphics g, Box box) {
            // The reserved room is hatched first, so the live or placeholder gauge paints over it.
            drawReservedRoom(g, box);
            Part.super.drawPreview(g, box);
        }

        /** The column's left edge, measured from the box's right edge. */
        private static int barLeft(Box box) {
            return box.right() - GAUGE_W - GAUGE_RIGHT_GAP;
        }

        /** The column's bottom edge. */
        private static int footY(Box box) {
            return box.y() + OVERSHOOT_ROOM + GAUGE_H;
        }

        private static void drawTrack(GuiGraphics g, Box box, int foot) {
            int x0 = barLeft(box);
            track(g, x0, foot - GAUGE_H, x0 + GAUGE_W, foot);
        }

        /** Hatches the overfill room above the column. */
        private static void drawReservedRoom(GuiGraphics g, Box box) {
            int x0 = barLeft(box), x1 = x0 + GAUGE_W;
            int top = box.y(), bottom = footY(box) - GAUGE_H;
            for (int y = top, row = 0; y < bottom; y += HATCH_PITCH, row++) {
                for (int x = x0 + (row % 2 == 0 ? 0 : HATCH_DASH); x < x1; x += 2 * HATCH_DASH) {
                    g.fill(x, y, Math.min(x + HATCH_DASH, x1), y + 1, COLOR_RESERVED);
                }
            }
        }

        /** The caption centred under the column, kept inside the box. */
        private static void drawCaption(GuiGraphics g, Box box, int foot, Component label, int color) {
            Font font = font();
            g.drawString(font, label, GuiPanels.centredWithin(barLeft(box)
                    + GAUGE_W / 2, font.width(label), box.x(), box.right()),
                    foot + GAUGE_LABEL_GAP, color);
        }

        /** Room below the column for the caption and the badge row. */
        private static int below() {
            // Caption line and badge line, each with its own gap.
            return GAUGE_LABEL_GAP + font().lineHeight + GAUGE_BADGE_GAP + font().lineHeight;
        }

        private static int fillHeight(float raw) {
            return Math.round(GAUGE_H * Math.min(GAUGE_MAX, raw));
        }

        /** The power has a vertical resource bar. */
        private static boolean gauge(@Nullable Power power) {
            return power != null && power.hasResourceBar() && power.resourceBarVertical();
        }

        /** The resource's own label, else a default caption. */
        private static Component caption(@Nullable Power power) {
            return power != null && power.hasResourceBar()
                    ? power.resourceBarLabel()
                    : Component.translatable("awakened.hud.resource_gauge_empty");
        }

        @Nullable
        private static Component badge(Power power, float raw) {
            Player viewer = Minecraft.getInstance().player;
            return viewer == null ? null : power.resourceBarBadge(viewer, raw);
        }

        private static ItemStack badgeIcon(Power power) {
            Player viewer = Minecraft.getInstance().player;
            return viewer == null ? ItemStack.EMPTY : power.resourceBarBadgeIcon(viewer);
        }
    }
}
