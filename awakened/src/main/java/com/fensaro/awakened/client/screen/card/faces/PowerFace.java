package com.fensaro.awakened.client.screen.card.faces;

import com.fensaro.awakened.client.AbilityIcons;
import com.fensaro.awakened.client.AwakenedKeybinds;
import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.client.screen.GuiPanels;
import com.fensaro.awakened.client.screen.card.CardContext;
import com.fensaro.awakened.client.screen.card.CardFace;
import com.fensaro.awakened.client.screen.card.CardGfx;
import com.fensaro.awakened.client.screen.card.CardStyle;
import com.fensaro.awakened.core.power.Ability;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.progression.AbilityScaling;
import com.fensaro.awakened.core.progression.MasteryFormula;
import com.fensaro.awakened.core.skill.Stat;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * The power card face: mastery and stamina with the player model on top, the ability kit below it,
 * and under that either the hovered ability's detail or, when nothing is hovered, the power's about
 * text.
 *
 * <p>The height reserves room for the tallest of those lower pages, so hovering never grows the face.
 */
public final class PowerFace implements CardFace {

    /**
     * The icon's size in pixels. Every slot insets it 4px from the box edge, inside the 2px bevel.
     */
    private static final int ICON = 32;
    /**
     * 40px per slot: the 32px icon plus 4px on each side.
     */
    private static final int BOX = ICON + 8;

    /** The mastery+stamina block. */
    private static int identityH(boolean compact) { return compact ? 50 : 60; }

    /** Icon box plus its caption lines underneath. */
    private static int kitH(boolean compact) { return BOX + (compact ? 14 : 26); }

    /** The ability-power block's height for one ability — one line per scaling entry. */
    private static int apH(Ability ab) {
        AbilityScaling s = ab.scalingInfo();
        // A 10px header, then 11px per scaling line. An empty scaling still takes one line, for
        // its "none" reason. For example, 3 entries give 10 + 33 = 43. This must keep in step with
        // abilityPower's spacing.
        return 10 + (s.isEmpty() ? 1 : s.entries().size()) * 11;
    }

    private static int detailH(CardContext ctx, Ability ab, int w) {
        // Mirrors detail(): the 8 + 16 header, 9px per description line, a 6px gap, then the
        // scaling block. This is always the unlocked layout, which is taller than the locked one.
        return 24 + ctx.lines(ab.description(), w) * 9 + 6 + apH(ab);
    }

    /** {@code w} is the sheet's drawable width, same as {@link #draw}. */
    private static int aboutH(CardContext ctx, int w) {
        // Mirrors about(): the name sits 8px below the rule and the paragraph starts 16px below
        // that.
        return 24 + ctx.lines(ctx.power.description(), w) * 9;
    }

    @Override
    public int height(CardContext ctx, int w, boolean compact) {
        // Room for the tallest page the lower block can show: the about text or any ability's detail.
        int reserve = aboutH(ctx, w);
        // Null slots are skipped, as in kit and detail, so they reserve nothing.
        for (int i = 0; i < ctx.power.abilityCount(); i++) {
            Ability ab = ctx.power.ability(i);
            if (ab != null) reserve = Math.max(reserve, detailH(ctx, ab, w));
        }
        // The 6 is the gap draw() leaves between the kit and the lower block.
        return identityH(compact) + kitH(compact) + 6 + reserve;
    }

    @Override
    public void draw(CardGfx gfx, CardContext ctx, int x, int y, int w, boolean compact) {
        ClientPowerState st = ctx.state;
        int yy = y + identity(gfx, ctx, x, y, w, compact);
        yy += kit(gfx, ctx, x, yy, w, compact);

        // Detail lives in the reserved block; before anything is pointed at it's the about — what the
        // power IS.
        int focus = -1;
        for (int i = 0; i < ctx.power.abilityCount(); i++) {
            // Keys match the hit regions kit() registers. If several report hover, the last slot
            // wins.
            if (gfx.hover("ability/" + i)) focus = i;
        }
        // A hovered null slot draws neither page, because detail returns early.
        if (focus < 0) about(gfx, ctx, x, yy + 6, w);
        else detail(gfx, ctx, focus, x, yy + 6, w);
    }

    /** The about page: the power's name and what it does. */
    private static void about(CardGfx gfx, CardContext ctx, int x, int y, int w) {
        gfx.rule(x, y, w);
        int hy = y + 8;
        gfx.textBold(ctx.power.displayName(), x, hy, 0xFFEDE8DF);
        gfx.paragraph(ctx.power.description(), x, hy + 16, w, 0xFFEDE8DF, Integer.MAX_VALUE);
    }

    // ---- who you are ----

    /** Player model, mastery bar and stamina bar. Returns the block's height. */
    private int identity(CardGfx gfx, CardContext ctx, int x, int y, int w, boolean compact) {
        ClientPowerState st = ctx.state;
        int pw = 48;
        int ph = compact ? 44 : 50;
        gfx.fill(x, y, pw, ph, GuiPanels.blend(gfx.band, 0x2E2B28, 0.45f));
        if (ctx.mc.player != null) {
            gfx.entity(ctx.mc.player, x + 2, y + 2, x + pw - 2, y + ph - 2, compact ? 18 : 21);
        }
        gfx.frame(x, y, pw, ph, 0xFF141210);

        int tx = x + pw + 12;
        int bw = 120;
        int ty = y + (compact ? 2 : 4);
        int next = (int) Math.round(MasteryFormula.progressForNext(st.masteryLevel()));
        int banked = Math.round(st.masteryProgress());
        gfx.text(
                Component.translatable("awakened.screen.mastery_label", st.masteryLevel()), tx, ty, 0xFFEDE8DF);
        gfx.bar(
                tx,
                ty + 11,
                bw,
                MasteryFormula.fraction(st.masteryLevel(), st.masteryProgress()),
                gfx.band);
        gfx.text(banked + " / " + next, tx + bw + 8, ty + 12, 0xFFC9C3B8);

        gfx.text(Component.translatable("awakened.screen.stamina_label"), tx, ty + 25, 0xFFEDE8DF);
        // Guards a zero max: the bar shows empty rather than dividing by zero.
        float frac = st.staminaMax() > 0 ? st.stamina() / st.staminaMax() : 0;
        // Infinite stamina shows a full bar whatever the stored values are.
        gfx.bar(tx, ty + 36, bw, st.infiniteStamina() ? 1f : frac, gfx.band);
        gfx.text(
                st.infiniteStamina() ? "Infinite" : (int) st.stamina() + " / " + (int) st.staminaMax(),
                tx + bw + 8,
                ty + 37,
                0xFFC9C3B8);

        return identityH(compact);
    }

    // ---- the kit: icon with name and cost inside the slot's edges ----

    private int kit(CardGfx gfx, CardContext ctx, int x, int y, int w, boolean compact) {
        Power power = ctx.power;
        int n = power.abilityCount();
        // The gap flexes to the sheet's width, so the kit spans its whole column.
        int gap = n > 1 ? (w - n * BOX) / (n - 1) : 0;
        for (int i = 0; i < n; i++) {
            Ability ab = power.ability(i);
            if (ab == null) continue;
            int bx = x + i * (BOX + gap);
            int cx = bx + BOX / 2;
            boolean locked = locked(ctx, ab);
            boolean eq = i == ctx.state.activeSlot();
            boolean hov = gfx.hover("ability/" + i);

            int ring =
                    eq
                            ? gfx.band
                            : hov && gap >= 6 ? GuiPanels.blend(gfx.band, 0x2E2B28, 0.5f) : 0;
            iconBox(gfx, bx, y, ab, locked, eq, ring);

            // Every caption is cut to its slot's own room, so the labels of adjacent slots can never
            // touch; a name too wide for the gap is cut, never allowed to run into its neighbour's.
            int col = locked ? 0xFFA39E96 : eq ? 0xFFEDE8DF : 0xFFC9C3B8;
            // The caption width is the slot plus the whole gap, less 10px, with a negative gap
            // counted as 0. For example, 40 + 25 - 10 = 55px.
            int room = BOX + Math.max(0, gap) - 10;
            caption(gfx, ab.displayName(ctx.mc.player), eq, room, cx, x, w, y + BOX + 4, col);
            String cost = locked ? "" : cost(ctx, ab);
            // The second caption line exists only outside compact mode, which is what kitH's 14 vs
            // 26 accounts for. Locked slots show the unlock level instead of a cost, and an empty
            // cost omits the line.
            if (!compact && (locked || !cost.isEmpty())) {
                caption(
                        gfx,
                        Component.literal(locked ? "Mastery " + ab.unlockLevel() : "Cost: " + cost),
                        false,
                        room,
                        cx,
                        x,
                        w,
                        y + BOX + 14,
                        col);
            }

            // The hit box runs half a gap past each side, so neighbouring slots' hover regions
            // tile with no dead strip. It also reaches down over both caption lines.
            int tx = bx - gap / 2;
            gfx.hit(tx, y - 2, BOX + gap, BOX + 26, "ability/" + i);
        }
        return kitH(compact);
    }

    /** One centred line under an icon box, cut to the slot's own width rather than its neighbour's. */
    private static void caption(
            CardGfx gfx,
            Component c,
            boolean bold,
            int room,
            int cx,
            int x,
            int w,
            int y,
            int col) {
        String s = c.getString();
        if ((bold ? gfx.widthBold(s) : gfx.width(s)) > room) {
            // Drops characters until the text plus "..." fits. It stops at one character, which
            // may still overflow.
            while (s.length() > 1
                    && (bold ? gfx.widthBold(s + "...") : gfx.width(s + "...")) > room) {
                s = s.substring(0, s.length() - 1);
            }
            // Trailing spaces are removed so the ellipsis sits against the last glyph.
            s = s.stripTrailing() + "...";
        }
        Component t = bold ? CardGfx.bold(s) : Component.literal(s);
        int tw = gfx.width(t);
        // Centres the label on the slot but keeps it within [x, x + w]. When tw > w the left edge
        // wins, because max is applied last.
        int lx = Math.max(x, Math.min(x + w - tw, cx - tw / 2));
        gfx.text(t, lx, y, col);
    }

    /** The kit's slot frame + ability icon, veiled when locked and ringed when equipped or hovered. */
    private static void iconBox(
            CardGfx gfx,
            int x,
            int y,
            Ability ab,
            boolean locked,
            boolean sunken,
            int ring) {
        if (locked) {
            gfx.fill(x, y, BOX, BOX, 0xFF3A3632);
            gfx.fill(x + 2, y + 2, BOX - 4, BOX - 4, 0xFF1E1C1A);
            gfx.texture(AbilityIcons.of(ab.id()), x + 4, y + 4, ICON);
            gfx.fill(x + 4, y + 4, ICON, ICON, 0xB01E1C1A);
        } else {
            gfx.fill(x, y, BOX, BOX, 0xFF141210);
            // Equipped slots swap the light and dark bevel sides so they read as pressed in.
            edge(gfx, x, y, sunken ? 0xFF0C0B0A : 0xFF6E6862, sunken ? 0xFF6E6862 : 0xFF0C0B0A);
            gfx.texture(AbilityIcons.of(ab.id()), x + 4, y + 4, ICON);
        }
        // The ring is drawn last, over the bevel, at full alpha.
        if (ring != 0) edge(gfx, x, y, CardStyle.opaque(ring), CardStyle.opaque(ring));
    }

    private static void edge(CardGfx gfx, int x, int y, int lt, int rb) {
        gfx.fill(x, y, BOX, 2, lt);
        gfx.fill(x, y, 2, BOX, lt);
        gfx.fill(x, y + BOX - 2, BOX, 2, rb);
        gfx.fill(x + BOX - 2, y, 2, BOX, rb);
    }

    // ---- the hovered ability ----

    private void detail(CardGfx gfx, CardContext ctx, int slot, int x, int y, int w) {
        Ability ab = ctx.power.ability(slot);
        if (ab == null) return;
        boolean locked = locked(ctx, ab);
        boolean eq = slot == ctx.state.activeSlot();

        gfx.rule(x, y, w);
        int hy = y + 8;
        gfx.texture(AbilityIcons.of(ab.id()), x, hy - 4, 16);
        if (locked) gfx.fill(x, hy - 4, 16, 16, 0xB01E1C1A);
        gfx.textBold(ab.displayName(ctx.mc.player), x + 22, hy, locked ? 0xFFA39E96 : 0xFFEDE8DF);
        // Locked takes precedence, so a locked equipped slot shows no key hint.
        if (locked) gfx.textRight("Locked", x + w, hy, 0xFFC9C3B8);
        else if (eq)
            gfx.textRight(
                    Component.literal("Key: ").append(AwakenedKeybinds.ACTIVATE.getTranslatedKeyMessage()),
                    x + w,
                    hy,
                    0xFFC9C3B8);

        int yy = hy + 16;
        if (locked) {
            gfx.text(
                    Component.translatable("awakened.screen.locked_at", ab.unlockLevel()),
                    x,
                    yy,
                    0xFFA39E96);
            // A locked ability shows only its unlock level, with no description or scaling.
            return;
        }
        // Uses 9px per line and a 6px gap, the same figures detailH reserves.
        yy += gfx.paragraph(ab.description(), x, yy, w, 0xFFEDE8DF, Integer.MAX_VALUE) * 9 + 6;
        abilityPower(gfx, ctx, ab, x, yy);
    }

    /**
     * The ability's scaling: a header, then one line per entry. Numeric entries show the current
     * value alone when ability power is zero, and before → after against the live ability power when
     * it isn't. Qualitative entries show the ability power as a percentage.
     */
    private void abilityPower(CardGfx gfx, CardContext ctx, Ability ab, int x, int y) {
        gfx.text(Stat.ABILITY_POWER.displayName(), x, y, 0xFFC9C3B8);
        AbilityScaling s = ab.scalingInfo();
        if (s.isEmpty()) {
            gfx.text(
                    Component.translatable("awakened.scaling.awakened.none_reason"),
                    x,
                    y + 11,
                    0xFFA39E96);
            return;
        }
        float ap = ctx.state.abilityPower();
        int mastery = ctx.state.masteryLevel();
        int ry = y + 11;
        for (AbilityScaling.Entry e : s.entries()) {
            int vx = x + gfx.text(e.label().copy().append(": "), x, ry, 0xFFEDE8DF);
            if (e.kind() == AbilityScaling.Kind.QUALITATIVE) {
                // Ability power is a fraction: 0.25 shows as "+25%".
                gfx.text(ap > 0 ? "+" + Math.round(ap * 100) + "%" : "0%", vx, ry, 0xFFEDE8DF);
            } else {
                String unit = unitSuffix(e.unit());
                // The unit suffix is appended to each number.
                String before = fmt(e.before(mastery), e.unit()) + unit;
                if (ap > 0) {
                    vx += gfx.text(before, vx, ry, 0xFFEDE8DF) + 4;
                    gfx.sprite("container/villager/trade_arrow", vx, ry - 1, 10, 9);
                    // The arrow is 10px wide, plus a 4px gap.
                    vx += 14;
                    gfx.text(fmt(e.after(mastery, ap), e.unit()) + unit, vx, ry, 0xFFEDE8DF);
                } else {
                    gfx.text(before, vx, ry, 0xFFEDE8DF);
                }
            }
            ry += 11;
        }
    }

    // ---- shared ----

    private static boolean locked(CardContext ctx, Ability ab) {
        // An ability unlocks at its level exactly. Only a strictly lower mastery locks it.
        return ctx.state.masteryLevel() < ab.unlockLevel();
    }

    /** The kit preview's cost label: against the player when there is one, the flat label otherwise. */
    private static String cost(CardContext ctx, Ability ab) {
        return ctx.mc.player != null ? ab.costLabel(ctx.mc.player) : ab.costLabel();
    }

    /** Counts as whole numbers; everything else to one decimal, dropped when it's zero. */
    private static String fmt(double v, AbilityScaling.Unit unit) {
        if (unit == AbilityScaling.Unit.COUNT) return Integer.toString((int) Math.round(v));
        // Rounds to one decimal, and whole results drop the ".0". For example, 2.96 gives "3" and
        // 2.34 gives "2.3". COUNT rounds to an integer, so 2.6 gives "3".
        double r = Math.round(v * 10) / 10.0;
        // Locale.ROOT keeps "." as the decimal mark on every client.
        return r == Math.floor(r) ? Integer.toString((int) r) : String.format(Locale.ROOT, "%.1f", r);
    }

    /** The unit's suffix: lang keys, so it follows the client's locale like everything else here. */
    private static String unitSuffix(AbilityScaling.Unit unit) {
        return switch (unit) {
            // The leading space separates the unit from the number it follows.
            case SECONDS -> " " + Component.translatable("awakened.scaling.awakened.unit.seconds").getString();
            case BLOCKS -> " " + Component.translatable("awakened.scaling.awakened.unit.blocks").getString();
            default -> "";
        };
    }
}
