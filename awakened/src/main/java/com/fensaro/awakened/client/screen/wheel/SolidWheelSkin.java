/*
 * Lays out, hit-tests and draws a radial option wheel as flat-coloured ring wedges around a
 * circular hub. layout must run first: it fixes the centre and radii, then pre-computes each
 * wedge's and the hub's pixel coverage as absolute screen rectangles. hover and draw then reuse
 * that state without recomputing geometry. Wedge i is centred i steps clockwise from straight up,
 * and hover, wedge rasterising and icon placement all share that angle convention.
 */
package com.fensaro.awakened.client.screen.wheel;

import com.fensaro.awakened.client.screen.RadialWheelScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * The flat-fill skin: evenly divided ring-sector wedges around a circular hub,
 * one solid colour per option, each rasterised once per layout into horizontal
 * runs of pixels.
 */
public final class SolidWheelSkin implements WheelSkin {

    private static final int MAX_OUTER = 92;

    private static final double GAP = 2.0;

    private static final float ICON_SCALE = 1.5F;

    private static final int SPRITE_SIZE = 32;

    private static final int MAX_LABEL_LINES = 2;

    private static final int BACKDROP = 0x30000000;
    private static final int WEDGE = 0xB0141A22;
    private static final int WEDGE_SELECTED = 0xC0243548;
    private static final int WEDGE_UNAVAILABLE = 0xB02A1418;
    private static final int WEDGE_UNAVAILABLE_SELECTED = 0xC04A2028;
    private static final int HUB = 0xD00C1016;

    private static final int TEXT = 0xFFFFFFFF;
    private static final int TEXT_DIM = 0xFF9AA3AF;

    private static final int COST_OK = 0xFFC8E6A0;
    private static final int COST_LOW = 0xFFE2403A;

    private int width;
    private int height;
    private int cx;
    private int cy;
    private int outer;
    private int inner;
    private int count;

    /**
     * One run list per wedge, index-aligned with the options passed to draw; rebuilt on every
     * layout.
     */
    private final List<List<int[]>> wedgeRuns = new ArrayList<>();
    private List<int[]> hubRuns = List.of();

    @Override
    public void layout(int width, int height, int count) {
        this.width = width;
        this.height = height;
        this.cx = width / 2;
        this.cy = height / 2;
        this.count = count;
        // Outer radius is half the smaller screen side minus 8, clamped to 40..92: 320x240 gives
        // 112, capped to 92; 100x80 gives 32, raised to 40.
        this.outer = Math.max(40, Math.min(MAX_OUTER, Math.min(width, height) / 2 - 8));
        // Integer maths, so outer 92 gives inner 36.
        this.inner = outer * 2 / 5;

        // cx and cy must already be set here, because rasterise bakes them into absolute screen
        // coordinates.
        wedgeRuns.clear();
        for (int i = 0; i < count; i++) {
            // Copy of the loop index so the lambda captures an effectively final value.
            int wedge = i;
            wedgeRuns.add(rasterise(outer, (dx, dy) -> insideWedge(dx, dy, wedge)));
        }
        // The hub disc stops GAP short of the inner radius, leaving a ring of backdrop between hub
        // and wedges.
        hubRuns = rasterise(inner, (dx, dy) -> dx * dx + dy * dy <= (inner - GAP) * (inner - GAP));
    }

    @Override
    public int hover(double dx, double dy) {
        // There is no outer-radius check, so only the hub returns -1; any point beyond it selects
        // a wedge by angle.
        if (count <= 0 || Math.sqrt(dx * dx + dy * dy) < inner) {
            return -1;
        }
        // Wedges are centred on multiples of step, so rounding picks the nearest centre; with
        // count 4, a point straight right gives π/2 ÷ π/2 = 1, and straight left gives -π/2 → -1,
        // which floorMod turns into 3.
        return Math.floorMod((int) Math.round(clockwiseAngle(dx, dy) / step()), count);
    }

    @Override
    public void draw(GuiGraphics g, Font font, List<RadialWheelScreen.RadialOption> options, int hovered) {
        g.fill(0, 0, width, height, BACKDROP);

        // Bounded by both lists so a size mismatch between options and the last layout never
        // indexes past either.
        for (int i = 0; i < options.size() && i < wedgeRuns.size(); i++) {
            RadialWheelScreen.RadialOption opt = options.get(i);
            fillRuns(g, wedgeRuns.get(i), wedgeColor(opt, i == hovered));
        }

        // Hub is filled after the wedges and before icons and text, so the readout sits on top of
        // it.
        fillRuns(g, hubRuns, HUB);

        // Icons sit midway across the ring: radii 36 and 92 give 64.
        double iconRadius = (inner + outer) / 2.0;
        for (int i = 0; i < options.size() && i < wedgeRuns.size(); i++) {
            drawIcon(g, font, options.get(i), centreAngle(i), iconRadius);
        }

        drawHubText(g, font, options, hovered);
    }

    /**
     * Centre readout. Follows the hover, but keeps the selected option's readout up
     * while nothing is hovered.
     */
    private void drawHubText(GuiGraphics g, Font font, List<RadialWheelScreen.RadialOption> options, int hovered) {
        // Falls back to the first selected option when nothing is hovered; with neither, no text
        // is drawn.
        int shown = hovered >= 0 ? hovered : selectedIndex(options);
        if (shown < 0) {
            return;
        }

        RadialWheelScreen.RadialOption opt = options.get(shown);
        boolean live = hovered >= 0;
        // Locked options show their hint instead of a cost; either may be null, which drops the
        // detail line.
        Component detail = opt.locked() ? opt.lockHint() : opt.cost();
        List<FormattedCharSequence> lines = labelLines(font, opt.label());

        int lineStep = font.lineHeight + 1;
        // With a 9-unit font lineStep is 10; two label lines plus detail give 20 + 11 - 1 = 30, so
        // the block starts 15 above centre.
        int blockHeight = lines.size() * lineStep + (detail == null ? 0 : lineStep + 1) - 1;
        int y = cy - blockHeight / 2;

        // A readout kept up only because the option is selected is dimmed, as is any locked
        // option.
        int labelColor = live && !opt.locked() ? TEXT : TEXT_DIM;
        for (FormattedCharSequence line : lines) {
            g.drawCenteredString(font, line, cx, y, labelColor);
            y += lineStep;
        }

        if (detail != null) {
            int color = opt.locked() ? TEXT_DIM : (opt.affordable() ? COST_OK : COST_LOW);
            g.drawCenteredString(font, detail, cx, y + 1, color);
        }
    }

    /** The option's label, wrapped to the hole, capped so it never crowds the ring. */
    private List<FormattedCharSequence> labelLines(Font font, Component label) {
        // Width fits the hub disc minus margins: inner 36 gives 2 × 34 − 8 = 60.
        int maxWidth = Math.max(20, (int) (2.0 * (inner - GAP)) - 8);
        List<FormattedCharSequence> lines = font.split(label, maxWidth);
        return lines.size() <= MAX_LABEL_LINES ? lines : lines.subList(0, MAX_LABEL_LINES);
    }

    private static int selectedIndex(List<RadialWheelScreen.RadialOption> options) {
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).selected()) {
                return i;
            }
        }
        return -1;
    }

    private static int wedgeColor(RadialWheelScreen.RadialOption opt, boolean hovered) {
        // Availability is checked first, so a locked or unaffordable wedge never takes the
        // option's own hover colour.
        if (unavailable(opt)) {
            if (hovered) {
                return 0xC0402028;
            }
            return opt.selected() ? WEDGE_UNAVAILABLE_SELECTED : WEDGE_UNAVAILABLE;
        }
        if (hovered) {
            // Keeps the option's RGB but forces alpha to 0xE0: 0xFF3366AA becomes 0xE03366AA.
            return (opt.color() & 0x00FFFFFF) | 0xE0000000;
        }
        return opt.selected() ? WEDGE_SELECTED : WEDGE;
    }

    /** Locked or unaffordable options are drawn as unavailable. */
    private static boolean unavailable(RadialWheelScreen.RadialOption opt) {
        return opt.locked() || !opt.affordable();
    }

    private void drawIcon(GuiGraphics g, Font font, RadialWheelScreen.RadialOption opt, double angle, double radius) {
        // sin for x and minus cos for y match clockwiseAngle, so angle 0 is straight up.
        int x = (int) Math.round(cx + Math.sin(angle) * radius);
        int y = (int) Math.round(cy - Math.cos(angle) * radius);
        // Icon priority is item stack, then sprite, then a 14-unit square in the option's colour.
        if (!opt.stack().isEmpty()) {
            drawScaledItem(g, opt.stack(), x, y);
            int half = 12;
            if (opt.stack().getCount() > 1) {
                // The item drawn at 1.5 scale spans 24 units; offsetting the 16-unit decoration
                // box by half − 16 lines its bottom-right corner up with the scaled item's.
                g.renderItemDecorations(font, opt.stack(), x + half - 16, y + half - 16, String.valueOf(opt.stack().getCount()));
            }
            return;
        }
        if (opt.icon() != null) {
            int half = SPRITE_SIZE / 2;
            g.blit(opt.icon(), x - half, y - half, x + half, y + half, 0.0F, 1.0F, 0.0F, 1.0F);
            return;
        }
        int sw = 14;
        g.fill(x - sw / 2, y - sw / 2, x + sw / 2, y + sw / 2, opt.color());
    }

    /** Renders an item icon scaled about its own centre so it reads larger than 16 units. */
    private static void drawScaledItem(GuiGraphics g, ItemStack stack, int x, int y) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(ICON_SCALE, ICON_SCALE);
        // Drawing at −8,−8 after translating centres the 16-unit item on (x, y) before scaling;
        // the pop restores the pose for later draws.
        g.renderItem(stack, -8, -8);
        g.pose().popMatrix();
    }

    private double step() {
        return 2 * Math.PI / count;
    }

    private double centreAngle(int wedge) {
        return wedge * step();
    }

    private boolean insideWedge(double dx, double dy, int wedge) {
        // A lone wedge becomes a full annulus; as a sector of half-width π its edge-clearance test
        // would cut a slot at the bottom.
        if (count == 1) {
            double r = Math.sqrt(dx * dx + dy * dy);
            return r >= inner && r <= outer;
        }
        return insideSector(dx, dy, inner, outer, centreAngle(wedge), step() / 2);
    }

    /**
     * Whether point (dx, dy) lies in the ring sector spanning {@code half} radians
     * either side of {@code centre}, kept at least one unit clear of the sector's
     * straight edges so neighbouring wedges are separated by a gap.
     */
    private static boolean insideSector(double dx, double dy, double rInner, double rOuter, double centre, double half) {
        double r = Math.sqrt(dx * dx + dy * dy);
        if (r < rInner || r > rOuter) {
            return false;
        }
        // wrap measures the difference the short way round, so a point at −π/2 matches a wedge
        // centred at 3π/2.
        double offset = Math.abs(wrap(clockwiseAngle(dx, dy) - centre));
        // r·sin(half − offset) is the point's distance from the nearer straight edge; requiring at
        // least 1 leaves a gap of about two units between neighbours.
        return offset <= half && r * Math.sin(half - offset) >= 1.0;
    }

    /**
     * Clockwise angle from straight up, in radians. Screen y points down, so
     * {@code atan2(dx, -dy)} reads 0 at top and grows towards the right.
     */
    private static double clockwiseAngle(double dx, double dy) {
        return Math.atan2(dx, -dy);
    }

    private static double wrap(double angle) {
        // Java's % keeps the dividend's sign, so the result lies in (−2π, 2π) and is shifted into
        // [−π, π].
        double wrapped = angle % (2 * Math.PI);
        if (wrapped > Math.PI) {
            return wrapped - 2 * Math.PI;
        }
        return wrapped < -Math.PI ? wrapped + 2 * Math.PI : wrapped;
    }

    /** Rasterises a shape into horizontal runs of pixels, one fill per run. */
    private List<int[]> rasterise(int bound, Shape shape) {
        List<int[]> runs = new ArrayList<>();
        for (int dy = -bound; dy <= bound; dy++) {
            int start = Integer.MIN_VALUE;
            for (int dx = -bound; dx <= bound + 1; dx++) {
                // Samples each pixel at its centre; the extra column past bound is forced outside
                // so a run reaching the right edge still gets closed.
                boolean in = dx <= bound && shape.contains(dx + 0.5, dy + 0.5);
                if (in && start == Integer.MIN_VALUE) {
                    start = dx;
                } else if (!in && start != Integer.MIN_VALUE) {
                    // Rectangle as {x1, y1, x2, y2} in screen space with x2 exclusive: the first
                    // column found outside the shape.
                    runs.add(new int[] {cx + start, cy + dy, cx + dx, cy + dy + 1});
                    start = Integer.MIN_VALUE;
                }
            }
        }
        return runs;
    }

    private static void fillRuns(GuiGraphics g, List<int[]> runs, int color) {
        for (int[] run : runs) {
            g.fill(run[0], run[1], run[2], run[3], color);
        }
    }

    /**
     * Coordinates are relative to the wheel centre, in the same units as bound.
     */
    private interface Shape {
        boolean contains(double x, double y);
    }
}
