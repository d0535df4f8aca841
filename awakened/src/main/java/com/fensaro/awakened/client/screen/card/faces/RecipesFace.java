package com.fensaro.awakened.client.screen.card.faces;

import com.fensaro.awakened.client.screen.card.CardContext;
import com.fensaro.awakened.client.screen.card.CardFace;
import com.fensaro.awakened.client.screen.card.CardGfx;
import com.fensaro.awakened.client.screen.card.CardStyle;
import com.fensaro.awakened.content.CatalystItem;
import com.fensaro.awakened.content.CommonRecipes;
import com.fensaro.awakened.content.FocusedCatalystItem;
import com.fensaro.awakened.content.relic.RelicItem;
import com.fensaro.awakened.core.power.CraftRecipe;
import com.fensaro.awakened.core.power.Power;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * What it takes to make this power's kit — and the common crafts, so the whole craft surface lives in
 * one book. The power's own recipes come first, and the station a recipe wants is drawn beside its
 * grid.
 */
public final class RecipesFace implements CardFace {

    private static final int COLS = 8;
    private static final int SLOT = 18;
    private static final int HEAD = 12;
    private static final int GAP = 5;
    private static final int GAP_COMPACT = 2;
    /** The 3×3 grid's size. */
    private static final int GRID = 56;
    /**
     * The station and result boxes: a 16px item inside a 2px border.
     */
    private static final int CELL = 20;
    /** Veil over locked recipes. */
    private static final int DIM = 0x992E2B28;
    /** Context key the built book is cached under. */
    private static final String BOOK = "recipes/book";
    private static final String PICKED = "recipes/picked";

    private record Group(Component name, List<CraftRecipe> list) {}

    /** A recipe ready to read: its tooltip already formatted, once, rather than per drawn frame. */
    private record Entry(CraftRecipe recipe, List<Component> tip) {}

    /** Cached in the context and rebuilt when the power changes. */
    private record Book(Power power, List<Group> groups, List<Entry> all) {}

    /** {@code w} is the page's drawable width, same as {@link #draw} — the detail pane is whatever
     * the book doesn't take. */
    @Override
    public int height(CardContext ctx, int w, boolean compact) {
        Book book = book(ctx);
        // Must equal draw()'s detail width: the 144px book plus the 14px gutter.
        int rw = w - (bookW() + 14);
        // Whichever side is taller — the book or the tallest detail.
        int detail = 0;
        // Sized to the tallest detail of any recipe, so picking or hovering another recipe never
        // resizes the face.
        for (Entry e : book.all()) detail = Math.max(detail, detailH(ctx, e, rw));
        return Math.max(bookH(book, compact), detail);
    }

    @Override
    public void draw(
            CardGfx gfx, CardContext ctx, int x, int y, int w, boolean compact) {
        Book book = book(ctx);
        // An empty book returns here. Otherwise the clamp below would yield -1.
        if (book.all().isEmpty()) return;
        // A stored pick can outlive a smaller book built for another power, so it is clamped to
        // the last entry.
        int cur = Math.min(ctx.get(PICKED, 0), book.all().size() - 1);
        // The detail shows the hovered recipe even before you click, checked across the whole book.
        for (int i = 0; i < book.all().size(); i++) if (gfx.hover("recipe/" + i)) cur = i;

        drawBook(gfx, ctx, book, cur, x, y, compact);

        // The detail owns the rest of the page; the book keeps the left part.
        int rx = x + bookW() + 14;
        int h = height(ctx, w, compact);
        gfx.fill(rx - 8, y, 1, h, 0xFF454039);
        detail(gfx, ctx, book.all().get(cur), rx, y, x + w - rx, y + h);
    }

    // ---- the book ----

    private static int bookW() {
        return COLS * SLOT;
    }

    private static int rows(Group g) {
        // Ceiling division: 9 recipes at 8 columns take 2 rows.
        return (g.list().size() + COLS - 1) / COLS;
    }

    /** The book's own height: {@code compact} shaves the gaps, so it's the smaller ask. */
    private static int bookH(Book book, boolean compact) {
        int gap = compact ? GAP_COMPACT : GAP;
        int h = 0;
        for (Group g : book.groups()) h += HEAD + rows(g) * SLOT + gap;
        // The last group's trailing gap isn't counted. With no groups the height is 0.
        return Math.max(0, h - gap);
    }

    /** The icon grid. The cursor is drawn here as a ring on the recipe being read. */
    private void drawBook(
            CardGfx gfx, CardContext ctx, Book book, int cur, int x, int y, boolean compact) {
        int yy = y;
        // A running index across groups. It matches book.all() only because build() fills that
        // list in the same group order.
        int idx = 0;
        for (Group g : book.groups()) {
            gfx.textBold(g.name(), x, yy, 0xFFEDE8DF);
            yy += HEAD;
            for (int i = 0; i < g.list().size(); i++, idx++) {
                CraftRecipe r = g.list().get(i);
                int sx = x + (i % COLS) * SLOT;
                int sy = yy + (i / COLS) * SLOT;
                // A final copy for the lambda, since idx keeps changing.
                int pick = idx;
                gfx.slot(sx, sy, SLOT, idx == cur ? CardStyle.ring(gfx.band) : 0);
                gfx.item(r.result(), sx + 1, sy + 1);
                if (locked(ctx, r)) gfx.fill(sx + 1, sy + 1, SLOT - 2, SLOT - 2, DIM);
                // A click selects the recipe.
                gfx.hit(sx, sy, SLOT, SLOT, "recipe/" + idx, () -> ctx.put(PICKED, pick));
            }
            yy += rows(g) * SLOT + (compact ? GAP_COMPACT : GAP);
        }
    }

    // ---- one recipe ----

    private static int detailH(CardContext ctx, Entry e, int rw) {
        int h =
                ctx.lines(CardGfx.bold(e.recipe().result().getHoverName()), rw) * 10
                        + 3
                        + GRID
                        + 6;
        // Reserves the "requires" line whenever the recipe has any unlock level, since whether it
        // is locked follows live mastery.
        if (e.recipe().unlockLevel() > 0) h += 10;
        int tip = 0;
        for (Component c : e.tip()) tip += ctx.lines(c, rw);
        // Must mirror detail(): 10px name lines, 3px, the grid, 6px, then 9px tip lines.
        return h + tip * 9;
    }

    /** The recipe's name, grid, station and result, then its tooltip in the lines left. */
    private void detail(
            CardGfx gfx,
            CardContext ctx,
            Entry e,
            int x,
            int y,
            int w,
            int bottom) {
        CraftRecipe r = e.recipe();
        boolean locked = locked(ctx, r);

        // The name can wrap — a result name isn't promised to fit the detail pane.
        int ry = y;
        for (String line : gfx.wrap(CardGfx.bold(r.result().getHoverName()), w)) {
            gfx.textBold(line, x, ry, 0xFFEDE8DF);
            ry += 10;
        }
        ry += 3;

        int ax = x + grid(gfx, r, x, ry) + 8;
        int mid = ry + GRID / 2;
        // The station first, then what it makes.
        if (r.hasStation()) {
            ax = arrowTo(gfx, r.station(), ax, mid, "recipes/station", false) + 6;
        }
        arrowTo(gfx, r.result(), ax, mid, "recipes/result", locked);
        ry += GRID + 6;

        if (locked) {
            gfx.text(
                    Component.translatable(
                            "awakened.screen.recipe_requires", r.unlockLevel()),
                    x,
                    ry,
                    0xFFA39E96);
            ry += 10;
        }
        // The lines left in the pane. This can be negative, and tip() clamps it to 0.
        tip(gfx, e, x, ry, w, (bottom - ry) / 9);
    }

    /** The 3×3 recipe grid. Returns its width. */
    private static int grid(CardGfx gfx, CraftRecipe r, int x, int y) {
        gfx.fill(x, y, GRID, GRID, 0xFF141210);
        for (int i = 0; i < 9; i++) {
            int col = i % 3;
            int row = i / 3;
            int cx = x + 2 + col * SLOT;
            int cy = y + 2 + row * SLOT;
            gfx.fill(cx, cy, CELL - 4, CELL - 4, 0xFF2E2B28);
            // Recipes smaller than 3×3 fill the top-left. The grid is read row-major with a stride
            // of r.width(), so width 2 at row 1, column 1 reads index 3.
            if (col < r.width() && row < r.height()) {
                itemWithTooltip(
                        gfx, r.grid().get(row * r.width() + col), cx, cy, "recipes/cell/" + i);
            }
        }
        return GRID;
    }

    /** An arrow and the item it points to, in a row at mid-height. Returns the x it ends at. The
     * item carries the hover and its tooltip. */
    private static int arrowTo(
            CardGfx gfx, ItemStack stack, int ax, int mid, String key, boolean dim) {
        gfx.sprite("container/villager/trade_arrow", ax, mid - 5, 10, 9);
        // The item box starts 16px past the arrow's left edge: the 10px arrow plus a gap.
        int cx = ax + 4 + 12;
        int cy = mid - CELL / 2;
        gfx.fill(cx, cy, CELL, CELL, 0xFF141210);
        gfx.fill(cx + 2, cy + 2, CELL - 4, CELL - 4, 0xFF2E2B28);
        itemWithTooltip(gfx, stack, cx + 2, cy + 2, key);
        if (dim) gfx.fill(cx + 2, cy + 2, CELL - 4, CELL - 4, DIM);
        return cx + CELL;
    }

    /** A 16px item that puts up its tooltip while hovered. Empty stacks draw nothing. */
    private static void itemWithTooltip(
            CardGfx gfx, ItemStack stack, int x, int y, String key) {
        if (stack.isEmpty()) return;
        gfx.item(stack, x, y);
        gfx.hit(x, y, 16, 16, key);
        if (gfx.hover(key)) gfx.tooltip(stack);
    }

    /** Wrapped, clipped to the lines left — a tooltip is allowed to run long, the pane isn't. */
    private static void tip(
            CardGfx gfx, Entry e, int x, int y, int w, int maxLines) {
        List<String> lines = new ArrayList<>();
        for (Component c : e.tip()) lines.addAll(gfx.wrap(c, w));
        int n = Math.min(lines.size(), Math.max(0, maxLines));
        for (int i = 0; i < n; i++) {
            String s = lines.get(i);
            gfx.text(
                    i == n - 1 && n < lines.size() ? gfx.clip(s + "...", w) : s,
                    x,
                    y + i * 9,
                    0xFFC9C3B8);
        }
    }

    // ---- shared ----

    private static boolean locked(CardContext ctx, CraftRecipe r) {
        return r.unlockLevel() > ctx.state.masteryLevel();
    }

    private static Book book(CardContext ctx) {
        Book book = ctx.get(BOOK, null);
        // Rebuilt only when the power reference changes. The cached tooltips keep the player and
        // level from when the book was built.
        if (book == null || book.power() != ctx.power) {
            book = build(ctx);
            ctx.put(BOOK, book);
        }
        return book;
    }

    /** The power's recipes first, then the common recipes split by what comes out of them. */
    private static Book build(CardContext ctx) {
        List<CraftRecipe> catalysts = new ArrayList<>();
        List<CraftRecipe> relics = new ArrayList<>();
        List<CraftRecipe> gear = new ArrayList<>();
        for (CraftRecipe r : CommonRecipes.list()) {
            Item item = r.result().getItem();
            // Both catalyst kinds share one group. Anything that isn't a catalyst or a relic
            // counts as gear.
            if (item instanceof CatalystItem || item instanceof FocusedCatalystItem) {
                catalysts.add(r);
            } else if (item instanceof RelicItem) {
                relics.add(r);
            } else {
                gear.add(r);
            }
        }
        List<Group> groups = new ArrayList<>();
        // Empty lists are dropped by addGroup, so a power without recipes adds no heading.
        addGroup(groups, ctx.power.displayName(), ctx.power.recipes());
        addGroup(
                groups,
                Component.translatableWithFallback("awakened.card.recipes.catalysts", "Catalysts"),
                catalysts);
        addGroup(groups, Component.translatable("awakened.screen.tab_relics"), relics);
        addGroup(groups, Component.translatableWithFallback("awakened.card.recipes.gear", "Gear"), gear);

        List<Entry> all = new ArrayList<>();
        for (Group g : groups) {
            for (CraftRecipe r : g.list()) all.add(new Entry(r, tooltip(ctx, r.result())));
        }
        return new Book(ctx.power, groups, all);
    }

    private static void addGroup(List<Group> groups, Component name, List<CraftRecipe> list) {
        if (!list.isEmpty()) groups.add(new Group(name, list));
    }

    /** The item's tooltip minus its own name line — the detail heading already says it. */
    private static List<Component> tooltip(CardContext ctx, ItemStack stack) {
        List<Component> lines =
                stack.getTooltipLines(
                        Item.TooltipContext.of(ctx.mc.level), ctx.mc.player, TooltipFlag.NORMAL);
        List<Component> out = new ArrayList<>();
        // Skip the name line and any blank lines.
        for (int i = 1; i < lines.size(); i++) {
            if (!lines.get(i).getString().isBlank()) out.add(lines.get(i));
        }
        return out;
    }
}
