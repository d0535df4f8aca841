package com.fensaro.awakened.client.screen.card.faces;

import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.client.screen.card.CardContext;
import com.fensaro.awakened.client.screen.card.CardFace;
import com.fensaro.awakened.client.screen.card.CardGfx;
import com.fensaro.awakened.client.screen.card.CardStyle;
import com.fensaro.awakened.core.net.AllocateStatPayload;
import com.fensaro.awakened.core.power.PowerProgress;
import com.fensaro.awakened.core.skill.SkillFormula;
import com.fensaro.awakened.core.skill.Stat;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The Stats face: everything about your build at a glance — where the points went, what the spent
 * ones buy, the level progress, and your current power's own counters. Allocation lives here too:
 * each stat row is selectable, the selection explains the stat in full below, and +/- spend and
 * refund points in place.
 */
public final class StatsFace implements CardFace {

    private static final int ROWS = 34;   // level header: two text lines + the XP bar
    private static final int PITCH = 17;  // one stat row
    private static final int PIP = 7;     // one allocation pip: a 6px square on a 7px pitch
    private static final int BAR_W = 120; // the XP bar
    private static final int HEAD = 11;   // a heading over the description
    private static final int CT_HEAD = 20;
    private static final int TILE_TOP = 20;// a tile's label lines start here
    private static final int GAP = 4;
    private static final int TILE_COLS = 4;

    @Override
    public int height(CardContext ctx, int w, boolean compact) {
        // Must mirror draw(): header, stat rows plus 3, the description block only when not
        // compact, then the counters.
        return ROWS + Stat.count() * PITCH + 3
                + (compact ? 0 : 6 + HEAD + descReserve(ctx, w) + 3)
                + countersH(ctx, progress(ctx), w);
    }

    @Override
    public void draw(CardGfx gfx, CardContext ctx, int x, int y, int w, boolean compact) {
        header(gfx, ctx, x, y, w);
        // With no row hovered, the first stat is explained. If several report hover, the last one
        // wins.
        Stat focus = Stat.values()[0];
        for (Stat s : Stat.values()) {
            if (gfx.hover(rowKey(s))) {
                focus = s;
            }
        }

        rows(gfx, ctx, focus, x, y + ROWS, w);
        int yy = y + ROWS + Stat.count() * PITCH + 3;
        if (!compact) {
            yy = description(gfx, ctx, focus, x, yy, w);
        }
        counters(gfx, ctx, progress(ctx), x, yy, w);
    }

    private void header(CardGfx gfx, CardContext ctx, int x, int y, int w) {
        ClientPowerState st = ctx.state;
        // scaled() returns the drawn width of the level text, which places the points text 8px
        // after it.
        int lw = gfx.scaled(CardGfx.bold(Component.translatableWithFallback(
                "awakened.card.stats.level", "Level %s", st.skillLevel())), x, y, 0xFFEDE8DF, 2);

        int pts = st.skillPointsAvailable();
        if (pts > 0) {
            gfx.textBold(pts == 1
                    ? Component.translatableWithFallback("awakened.card.stats.points_one", "1 point to spend")
                    : Component.translatableWithFallback("awakened.card.stats.points", "%s points to spend", pts),
                    x + lw + 8, y + 7, gfx.band);
        } else {
            gfx.text(Component.translatableWithFallback("awakened.card.stats.no_points", "No points"),
                    x + lw + 8, y + 7, 0xFFC9C3B8);
        }

        // Respec: the full refund, offered only once some points have been spent.
        boolean spent = pts < SkillFormula.pointsForLevel(st.skillLevel());
        gfx.chip(x + w, y + 3, Component.translatable("awakened.screen.respec").getString(),
                0, true, false, false, !spent, "stat/respec", () -> allocate(-1, 0));

        gfx.bar(x, y + 21, BAR_W, SkillFormula.fraction(st.skillLevel(), st.skillXp()), gfx.band);
        gfx.text(Component.translatableWithFallback("awakened.card.stats.xp", "%s / %s XP",
                (int) st.skillXp(), (int) st.skillXpForNext()), x + BAR_W + 8, y + 22, 0xFFC9C3B8);
    }

    private void rows(CardGfx gfx, CardContext ctx, Stat focus, int x, int y, int w) {
        ClientPowerState st = ctx.state;
        int nameW = 0, bonusW = 0, maxPips = 0;
        for (Stat s : Stat.values()) {
            nameW = Math.max(nameW, gfx.width(s.displayName()));
            // The bonus column is as wide as the widest bonus at max points.
            bonusW = Math.max(bonusW, gfx.width(bonus(s, s.maxPoints())));
            maxPips = Math.max(maxPips, s.maxPoints());
        }
        // The name starts 20px in, after the item icon. These column positions are computed once
        // from all stats, so the pips and values line up on every row.
        int px0 = x + 20 + nameW + 10;                       // the allocation pips
        int vx = px0 + maxPips * PIP + 8;                    // the bonus value
        int ax = vx + bonusW + 5;                            // the preview arrow (only while previewing)
        // The minus chip sits 14px left of the plus chip, so the two 12px chips are 2px apart.
        int chipsX = x + w - 26;
        int avail = st.skillPointsAvailable();

        for (Stat s : Stat.values()) {
            // Row order is Stat declaration order. The same ordinal is the stat id sent to the
            // server.
            int ry = y + s.ordinal() * PITCH;
            int pts = st.statPoints(s);
            int id = s.ordinal();
            boolean focused = (s == focus);
            // + needs a free point and a stat still below its cap.
            boolean canPlus = avail > 0 && pts < s.maxPoints();
            // The preview shows only while + itself is hovered and usable.
            boolean preview = canPlus && gfx.hover(rowKey(s) + "/plus");

            if (focused) {
                gfx.fill(x - 4, ry - 1, w + 8, PITCH, 0xFF363330); // selected row
            }
            gfx.hit(x - 4, ry - 1, w + 8, PITCH, rowKey(s));
            gfx.item(icon(s), x, ry);
            gfx.text(s.displayName(), x + 20, ry + 4, focused ? 0xFFEDE8DF : 0xFFC9C3B8);

            // The under color matches the row's background, so the previewed pip's hollow blends
            // into the row.
            pips(gfx, px0, ry + 4, pts, s.maxPoints(), preview, focused ? 0xFF363330 : 0xFF2E2B28);
            gfx.text(bonus(s, pts), vx, ry + 4, preview ? 0xFFEDE8DF : 0xFFC9C3B8);
            // While previewing, an arrow and the value the next point would give.
            if (preview) {
                gfx.sprite("container/villager/trade_arrow", ax, ry + 4, 10, 9);
                // The preview value is clipped to end 4px before the minus chip.
                gfx.textBold(gfx.clip(bonus(s, pts + 1), chipsX - 4 - (ax + 14)), ax + 14, ry + 4, gfx.band);
            }

            // Minus is disabled at zero points in this stat.
            gfx.chip(chipsX, ry + 2, "-", 12, false, false, false, pts <= 0, rowKey(s) + "/minus",
                    () -> allocate(id, -1));
            gfx.chip(x + w - 12, ry + 2, "+", 12, false, false, false, !canPlus, rowKey(s) + "/plus",
                    () -> allocate(id, +1));
        }
    }

    /** Allocation pips: a band square for a spent point, a dim square for a free one, and for the
     *  point being PREVIEWED a band outline around the under color. */
    private static void pips(CardGfx gfx, int x, int y, int pts, int max, boolean preview, int under) {
        // Each stat draws only its own cap of pips, so a stat with a lower cap ends short of the
        // widest column.
        for (int p = 0; p < max; p++) {
            int px = x + p * PIP;
            if (p < pts) {
                gfx.fill(px, y, 6, 8, CardStyle.opaque(gfx.band));
            } else if (preview && p == pts) {
                gfx.fill(px, y, 6, 8, CardStyle.opaque(gfx.band));
                gfx.fill(px + 1, y + 1, 4, 6, under);
            } else {
                gfx.fill(px, y, 6, 8, 0xFF454039);
            }
        }
    }

    /** The description panel under the list: the selected stat's name and full explanation. Its
     *  height is constant (reserved for the longest description) so the whole page never jumps
     *  as the hover moves between stats. */
    private int description(CardGfx gfx, CardContext ctx, Stat focus, int x, int y, int w) {
        gfx.rule(x, y, w);
        int yy = y + 6;
        gfx.textBold(focus.displayName(), x, yy, 0xFFEDE8DF);
        yy += HEAD;
        gfx.paragraph(focus.description(), x, yy, w, 0xFFEDE8DF, Integer.MAX_VALUE);
        // Advances by the reserved height, not the paragraph's actual height, which keeps the
        // counters below at a fixed position.
        return yy + descReserve(ctx, w) + 3;
    }

    private static int descReserve(CardContext ctx, int w) {
        int d = 0;
        for (Stat s : Stat.values()) {
            // 9px per wrapped line.
            d = Math.max(d, ctx.lines(s.description(), w) * 9);
        }
        return d;
    }

    private static PowerProgress progress(CardContext ctx) {
        // NONE (empty) when there is no player, no power, or the power doesn't show progress on
        // the card.
        return (ctx.mc.player != null && ctx.power != null && ctx.power.progressOnCard())
                ? ctx.power.progress(ctx.mc.player, ctx.state.masteryLevel()) : PowerProgress.NONE;
    }

    private static int countersH(CardContext ctx, PowerProgress pc, int w) {
        if (pc.isEmpty()) {
            return 0;
        }
        // 6 clears the rule; 24 is the bar block: label line plus the bar below it.
        int h = 6 + (pc.hasBar() ? 24 : 0);
        List<PowerProgress.Stat> tiles = pc.stats();
        if (!tiles.isEmpty()) {
            // Every tile row adds a GAP, including the last.
            h += tileRows(tiles.size()) * (tileH(ctx, tiles, w) + GAP);
        }
        return h;
    }

    private void counters(CardGfx gfx, CardContext ctx, PowerProgress pc, int x, int y, int w) {
        if (pc.isEmpty()) {
            return;
        }
        gfx.rule(x, y, w);
        int yy = y + 6;

        // The bar's label on the left, its readout on the right, the bar itself below.
        if (pc.hasBar()) {
            int rx = gfx.textRight(pc.barRight(), x + w, yy, 0xFFC9C3B8);
            // The label is clipped to end 8px before the right-aligned readout.
            gfx.textBold(gfx.clip(pc.barLeft().getString(), rx - 8 - x), x, yy, gfx.band);
            gfx.bar(x, yy + 11, w, pc.barFraction(), gfx.band);
            yy += 24;
        }

        List<PowerProgress.Stat> tiles = pc.stats();
        if (tiles.isEmpty()) {
            return;
        }
        int cols = tileCols(tiles.size());
        int tw = tileW(w, cols);
        int th = tileH(ctx, tiles, w);
        for (int i = 0; i < tiles.size(); i++) {
            // Tiles fill row by row: i % cols gives the column and i / cols the row.
            tile(gfx, tiles.get(i), x + (i % cols) * (tw + GAP), yy + (i / cols) * (th + GAP), tw, th);
        }
    }

    private static void tile(CardGfx gfx, PowerProgress.Stat t, int x, int y, int w, int h) {
        gfx.fill(x, y, w, h, 0xFF262320);
        // The value shows at double scale while it fits the tile, otherwise clipped at normal size.
        Component v = CardGfx.bold(t.value());
        // Double scale needs twice the text width inside 4px padding on each side.
        if (gfx.width(v) * 2 <= w - 8) {
            gfx.scaled(v, x + 4, y + 2, 0xFFEDE8DF, 2);
        } else {
            gfx.textBold(gfx.clip(t.value().getString(), w - 8), x + 4, y + 6, 0xFFEDE8DF);
        }
        List<String> lines = gfx.wrap(t.label(), w - 8);
        for (int j = 0; j < lines.size(); j++) {
            gfx.text(lines.get(j), x + 4, y + TILE_TOP + j * 9, 0xFFC9C3B8);
        }
    }

    private static int tileCols(int n) {
        // Balances the rows instead of filling the first one. Five tiles need 2 rows, so 3 columns
        // (3 + 2, not 4 + 1). n must be above 0; both callers skip empty lists.
        return (int) Math.ceil((double) n / tileRows(n));
    }

    private static int tileRows(int n) {
        return (int) Math.ceil(n / (double) TILE_COLS);
    }

    private static int tileW(int w, int cols) {
        // Integer division: w = 200 with 3 columns gives (200 - 8) / 3 = 64, and any remainder is
        // left at the right edge.
        return (w - GAP * (cols - 1)) / cols;
    }

    private static int tileH(CardContext ctx, List<PowerProgress.Stat> tiles, int w) {
        int tw = tileW(w, tileCols(tiles.size()));
        int ll = 1;
        for (PowerProgress.Stat t : tiles) { // one height for every tile, so rows stay even
            ll = Math.max(ll, ctx.lines(t.label(), tw - 8));
        }
        // The label block starts at TILE_TOP, with 9px per line and 1px below.
        return TILE_TOP + ll * 9 + 1;
    }

    private static String rowKey(Stat s) {
        return "stat/" + s.ordinal();
    }

    // Vanilla items standing in for each stat.
    private static ItemStack icon(Stat s) {
        // A switch expression over the enum with no default must cover every Stat, so adding a
        // constant fails to compile until it gets an icon.
        Item item = switch (s) {
            case MAX_STAMINA -> Items.SUGAR;
            case MAX_HEALTH -> Items.GOLDEN_APPLE;
            case STAMINA_REGEN -> Items.CLOCK;
            case ABILITY_POWER -> Items.BLAZE_POWDER;
        };
        return new ItemStack(item);
    }

    /** What {@code points} of this stat buys, in the player-facing units of the stat itself. */
    private static String bonus(Stat s, int pts) {
        // The raw bonus is perPoint × points, in the stat's own units.
        float v = s.perPoint() * pts;
        return switch (s) {
            case MAX_STAMINA -> Component.translatableWithFallback(
                    "awakened.card.stats.bonus.max_stamina", "+%s stamina", num(v)).getString();
            // Health counts in half-hearts: v = 4 reads "+2 hearts", and exactly v = 2 uses the
            // singular "+1 heart".
            case MAX_HEALTH -> v / 2f == 1f
                    ? Component.translatableWithFallback(
                    "awakened.card.stats.bonus.max_health_one", "+1 heart").getString()
                    : Component.translatableWithFallback(
                    "awakened.card.stats.bonus.max_health", "+%s hearts", num(v / 2f)).getString();
            case STAMINA_REGEN -> Component.translatableWithFallback(
                    "awakened.card.stats.bonus.stamina_regen", "+%s stamina/s", num(v)).getString();
            // Ability power is a fraction: v = 0.15 reads "+15%".
            case ABILITY_POWER -> "+" + Math.round(v * 100) + "%";
        };
    }

    private static String num(float v) {
        // Whole values drop the decimal (3.0 → "3"), others keep one (2.5 → "2.5"). Locale.ROOT
        // keeps the dot as the separator.
        return v == Math.floor(v) ? Integer.toString((int) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    private static void allocate(int statId, int delta) {
        // Only sends the request. The rows keep reading points from ctx.state.
        ClientPacketDistributor.sendToServer(new AllocateStatPayload(statId, delta));
    }
}
