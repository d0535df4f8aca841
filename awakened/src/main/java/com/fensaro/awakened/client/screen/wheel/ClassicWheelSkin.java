/*
 * Renders a radial selection menu as a dimmed backdrop, a filled hub disc and one ring wedge per
 * option, each carrying an icon or colour swatch, a label and an optional lock hint or cost line.
 * layout must run before hover or draw, because it stores the screen size, centre and option count
 * that both read. hover turns a cursor offset from the centre into the wedge index that draw
 * receives as hovered. Wedge 0 is centred straight up and indices grow clockwise on screen.
 */
package com.fensaro.awakened.client.screen.wheel;

import com.fensaro.awakened.client.screen.RadialWheelScreen;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;

/**
 * The flat radial menu skin: a dark hub with one wedge per option, drawn behind the
 * {@link WheelSkin} interface.
 */
public final class ClassicWheelSkin implements WheelSkin {

    /**
     * Distance from the centre to each option's anchor point, and also the maximum label width in
     * pixels.
     */
    private static final int RING_RADIUS = 70;
    /**
     * A cursor closer than this to the centre selects no option.
     */
    private static final int DEAD_ZONE = 22;
    /** Disc outer/inner radii. */
    private static final int OUTER = 92;
    private static final int INNER = 30;

    /**
     * Lower bound on the angular slices ringFill uses for any arc.
     */
    private static final int SECTOR_STEPS = 10;

    private static final int BACKDROP = 0x88000000;
    private static final int HUB = 0xC8101418;
    private static final int WEDGE = 0x55202833;
    private static final int WEDGE_HOVER = 0x99FFFFFF;
    private static final int LABEL = 0xFFFFFFFF;
    private static final int LABEL_DIM = 0xFF8A8A92;
    private static final int RING = 0xFFFFFFFF;
    private static final int COST_OK = 0xFFC8E6A0;
    private static final int COST_LOW = 0xFFE2403A;

    private int width;
    private int height;
    private int cx;
    private int cy;
    private int count;

    @Override
    public void layout(int width, int height, int count) {
        this.width = width;
        this.height = height;
        this.cx = width / 2;
        this.cy = height / 2;
        this.count = count;
    }

    @Override
    public int hover(double dx, double dy) {
        double dist = Math.sqrt(dx * dx + dy * dy);
        // Returns -1 for the dead zone, and also before any division by a zero count.
        if (dist < DEAD_ZONE || count <= 0) return -1;
        // Adding a quarter turn makes straight up angle zero, which matches where draw puts wedge
        // 0.
        double a = Math.atan2(dy, dx) + Math.PI / 2.0;
        // Rounding picks the nearest wedge centre, and floorMod wraps negative results. With count
        // 4 and the cursor at (-30, 0), atan2 gives π, a is 1.5π, and 1.5π / (π/2) = 3, so the
        // result is 3, the left wedge.
        return Math.floorMod((int) Math.round(a / (Math.PI * 2 / count)), count);
    }

    @Override
    public void draw(GuiGraphics g, Font font, List<RadialWheelScreen.RadialOption> options, int hovered) {
        int n = options.size();

        g.fill(0, 0, width, height, BACKDROP);

        ringFill(g, cx, cy, 0, INNER, 0.0, Math.PI * 2, HUB);

        // Math.max keeps the step finite when the list is empty; the loop then draws nothing.
        double step = Math.PI * 2 / Math.max(1, n);
        for (int i = 0; i < n; i++) {
            RadialWheelScreen.RadialOption opt = options.get(i);
            double mid = i * step - Math.PI / 2;
            double start = mid - step / 2, end = mid + step / 2;
            boolean isHover = (i == hovered);

            int fill = isHover ? blend(WEDGE_HOVER, opt.color()) : WEDGE;
            // The 0.02 radian inset on each side leaves gaps between wedges, and INNER + 1 keeps
            // the wedges off the hub.
            ringFill(g, cx, cy, INNER + 1, OUTER, start + 0.02, end - 0.02, fill);

            int ix = cx + (int) Math.round(Math.cos(mid) * RING_RADIUS);
            int iy = cy + (int) Math.round(Math.sin(mid) * RING_RADIUS);

            boolean dimSwatch = opt.locked() || !opt.affordable();
            // Icon when the option carries one; otherwise a colour swatch.
            if (opt.icon() != null) {
                // The 16px icon spans iy-18 to iy-2, so it sits just above the label.
                drawIcon(g, opt.icon(), ix - 8, iy - 18, dimSwatch);
            } else {
                int sw = 14;
                int c = dimSwatch ? dim(opt.color()) : opt.color();
                g.fill(ix - sw / 2, iy - sw - 4, ix + sw / 2, iy - sw - 4 + sw, c);
            }

            // A one-pixel 20×20 frame from iy-20 to iy surrounds the icon or swatch.
            if (opt.selected()) {
                g.fill(ix - 10, iy - 20, ix + 10, iy - 19, RING);
                g.fill(ix - 10, iy - 1, ix + 10, iy, RING);
                g.fill(ix - 10, iy - 20, ix - 9, iy, RING);
                g.fill(ix + 9, iy - 20, ix + 10, iy, RING);
            }

            String label = font.plainSubstrByWidth(opt.label().getString(), RING_RADIUS);
            g.drawCenteredString(font, label, ix, iy + 2, opt.locked() ? LABEL_DIM : LABEL);
            // A locked option with no hint gets no second line.
            if (opt.locked() && opt.lockHint() != null) {
                g.drawCenteredString(font, opt.lockHint(), ix, iy + 12, LABEL_DIM);
            } else if (!opt.locked() && opt.cost() != null) {
                g.drawCenteredString(font, opt.cost(), ix, iy + 12,
                        opt.affordable() ? COST_OK : COST_LOW);
            }
        }
    }

    /**
     * Blit a 16×16 icon at (x, y); when {@code dim} a dark translucent veil is drawn over it.
     */
    private static void drawIcon(GuiGraphics g, Identifier icon, int x, int y, boolean dim) {
        g.blit(icon, x, y, 0.0F, 0.0F, 16, 16, 16, 16);
        if (dim) {
            g.fill(x, y, x + 16, y + 16, 0x99202020);
        }
    }

    private static void ringFill(GuiGraphics g, int cx, int cy, int rInner, int rOuter,
                                 double a0, double a1, int argb) {
        // Approximates a ring sector by stamping 4×4 squares along radial lines, with radii 2px
        // apart so the squares overlap. The slice count grows with arc length at the outer radius,
        // so the full hub gives ceil(2π·30/2) = 95 slices.
        int steps = Math.max(SECTOR_STEPS, (int) Math.ceil(Math.abs(a1 - a0) * rOuter / 2.0));
        double da = (a1 - a0) / steps;
        for (int s = 0; s < steps; s++) {
            double a = a0 + da * (s + 0.5);
            double ca = Math.cos(a), sa = Math.sin(a);
            for (int r = rInner; r < rOuter; r += 2) {
                int px = cx + (int) Math.round(ca * r);
                int py = cy + (int) Math.round(sa * r);
                g.fill(px - 2, py - 2, px + 2, py + 2, argb);
            }
        }
    }

    private static int dim(int argb) {
        int a = (argb >>> 24) & 0xFF;
        // Each colour channel becomes value/3 + 40, which stays in 40..125 (0xFF gives 125), while
        // alpha is kept.
        int r = (((argb >> 16) & 0xFF) / 3) + 40;
        int gg = (((argb >> 8) & 0xFF) / 3) + 40;
        int b = ((argb & 0xFF) / 3) + 40;
        return (a << 24) | (r << 16) | (gg << 8) | b;
    }

    private static int blend(int over, int base) {
        int oa = (over >>> 24) & 0xFF;
        // over is weighted by its own alpha, so WEDGE_HOVER's 0x99 gives t = 0.6. The result alpha
        // is fixed at 0xCC.
        float t = oa / 255f;
        int r = (int) (((over >> 16) & 0xFF) * t + ((base >> 16) & 0xFF) * (1 - t));
        int gg = (int) (((over >> 8) & 0xFF) * t + ((base >> 8) & 0xFF) * (1 - t));
        int b = (int) ((over & 0xFF) * t + (base & 0xFF) * (1 - t));
        return 0xCC000000 | (r << 16) | (gg << 8) | b;
    }
}
