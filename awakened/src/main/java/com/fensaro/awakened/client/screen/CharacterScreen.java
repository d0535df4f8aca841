package com.fensaro.awakened.client.screen;

import com.fensaro.awakened.client.AwakenedKeybinds;
import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.client.ClientTeamState;
import com.fensaro.awakened.client.screen.card.CardChrome;
import com.fensaro.awakened.client.screen.card.CardContext;
import com.fensaro.awakened.client.screen.card.CardFace;
import com.fensaro.awakened.client.screen.card.CardGfx;
import com.fensaro.awakened.client.screen.card.CardHits;
import com.fensaro.awakened.client.screen.card.CardStyle;
import com.fensaro.awakened.client.screen.card.faces.PowerFace;
import com.fensaro.awakened.client.screen.card.faces.RecipesFace;
import com.fensaro.awakened.client.screen.card.faces.RelicsFace;
import com.fensaro.awakened.client.screen.card.faces.SettingsFace;
import com.fensaro.awakened.client.screen.card.faces.StatsFace;
import com.fensaro.awakened.client.screen.card.faces.TeamFace;
import com.fensaro.awakened.client.screen.card.faces.TrialsFace;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;
import com.fensaro.awakened.core.quest.TrialConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * The character screen: a card for the current power with an index column of tabs hanging off its
 * left edge. This file is the ORCHESTRATOR: it owns the surface (the card face with its title and
 * gear, the index column beside it), state derivation, and input wiring. Each index tab is a
 * {@link CardFace} in {@code client.screen.card.faces}; the settings view is a face too (selected
 * by the gear).
 *
 * <p><b>Scale-to-fit.</b> Large screens draw at {@link #uiScale} 1; small ones SHRINK the whole
 * popout to fit instead of growing past the screen — content never becomes unreachable, mouse
 * coordinates push through the inverse scale.
 *
 * <p>The screen never pauses the game.
 */
public final class CharacterScreen extends AwakenedScreen {

    // ---- tabs ---------------------------------------------------------------------------

    /** The POWER face, the default. */
    public static final int POWER_TAB = 0;
    /** Stats face. */
    public static final int STATS_TAB = 2;
    /** Trials board. */
    public static final int TRIALS_TAB = 3;
    /** Relics face. */
    public static final int RELICS_TAB = 4;
    /** Recipes face. */
    public static final int RECIPES_TAB = 5;
    /** Settings face (view, not an index tab — selected by the gear button). */
    public static final int SETTINGS_TAB = 6;
    /** Team face — only indexed when the team state is enabled. */
    public static final int TEAM_TAB = 7;

    /** The index column, top to bottom. */
    private static final int[] INDEX_TABS = {POWER_TAB, STATS_TAB, RELICS_TAB, TRIALS_TAB, RECIPES_TAB, TEAM_TAB};

    /**
     * This array is indexed by tab id, so each key's position must equal its constant's value.
     * Slot 1 is present so the later ids line up.
     */
    private static final String[] TAB_KEYS = {
            "awakened.screen.tab_power", "awakened.screen.tab_progress",
            "awakened.screen.tab_skills", "awakened.screen.tab_quests",
            "awakened.screen.tab_relics", "awakened.screen.tab_recipes",
            "awakened.screen.tab_settings", "awakened.screen.tab_team",
    };

    /** The gear-button glyph: a ring of notches over a hub (11×11, '#' cells). */
    private static final String[] COG = {
            "....###....",
            ".##.###.##.",
            ".#########.",
            "..#######..",
            "####...####",
            "####...####",
            "####...####",
            "..#######..",
            ".#########.",
            ".##.###.##.",
            "....###....",
    };

    // ---- the faces (stateless draw+input units; state lives below) ----------------------

    private static final Map<Integer, CardFace> FACES = Map.of(
            POWER_TAB, new PowerFace(),
            STATS_TAB, new StatsFace(),
            RELICS_TAB, new RelicsFace(),
            TRIALS_TAB, new TrialsFace(),
            RECIPES_TAB, new RecipesFace(),
            SETTINGS_TAB, new SettingsFace(),
            TEAM_TAB, new TeamFace());

    // ---- state --------------------------------------------------------------------------

    private int tab;
    /**
     * Hits are re-registered each frame via begin(). memory persists for the life of this screen
     * and is shared with the faces through CardContext.
     */
    private final CardHits hits = new CardHits();
    private final Map<String, Object> memory = CardContext.newMemory();
    /** This frame's small-screen shrink (≤ 1); mouse coordinates are pulled through it. */
    private float uiScale = 1f;

    public CharacterScreen() {
        this(POWER_TAB);
    }

    /** Open on a specific tab; tab 1 has no face and opens on the power face. */
    public CharacterScreen(int initialTab) {
        super(Component.translatable("awakened.screen.title"));
        this.tab = initialTab == 1 ? POWER_TAB : initialTab;
    }

    /** The tabs the index shows this frame: Team and Trials only while enabled. */
    private List<Integer> indexTabs() {
        List<Integer> out = new ArrayList<>();
        for (int t : INDEX_TABS) {
            // Power is never filtered out, so the list always has at least one entry.
            if (t == TEAM_TAB && !ClientTeamState.enabled()) continue;
            if (t == TRIALS_TAB && !TrialConfig.enabled()) continue; // a disabled feature hides its tab
            out.add(t);
        }
        return out;
    }

    /** The resolved current power (or null for the empty state) — one resolve per frame. */
    private static Power currentPower(ClientPowerState state) {
        return state.awakened() ? PowerRegistry.get(state.powerId()) : null;
    }

    private Component tabLabel(int t) {
        // Only ids 0..7 have a key; any other id throws here.
        return Component.translatable(TAB_KEYS[t]);
    }

    // ---- rendering ----------------------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        ClientPowerState state = ClientPowerState.get();
        Power power = currentPower(state);
        if (power == null) {
            hits.begin(0, 0);
            renderEmpty(g);
            return;
        }
        List<Integer> tabs = indexTabs();
        // A tab the index lost (Team stops showing, a stale initial tab) redirects to the
        // power face — EXCEPT Settings, the gear's view, which is never an index row.
        if (!tabs.contains(tab) && tab != SETTINGS_TAB) {
            tab = POWER_TAB;
        }

        CardContext ctx = new CardContext(minecraft, font, state, power, this, memory, t -> tab = t);
        // For example, width 300 gives w 284 and card content width cw 240.
        int w = Math.min(400, width - 16);
        int cw = w - 2 * 2 - 40; // popout inset + card side margin each
        int bandH = 32;
        int topH = 2 + bandH + 2;

        // The widest index label decides how far the column reaches past the popout's left edge.
        int tabMax = 0;
        for (int t : tabs) {
            // Every label reserves room for a two-digit badge, even without one, so the column
            // width doesn't change when points appear.
            tabMax = Math.max(tabMax, font.width(CardGfx.bold(tabLabel(t))) + 14
                    + font.width("00") + 5); // label + a two-digit badge + gap
        }
        // Faces draw compact when the viewport is short.
        boolean compact = height < 300;
        // With six tabs this is 36 + 2 + 120 + 6 = 164.
        int tabsNeed = topH + 2 + tabs.size() * 20 + 6; // the index column, base scale
        // The frame's height follows the current face; its position and the fit scale follow the
        // tallest face, so the popout's top doesn't jump when the tab changes.
        int need = Math.max(needOf(tab, ctx, cw, topH, compact), tabsNeed);
        int tallest = tabsNeed;
        for (int t : tabs) {
            tallest = Math.max(tallest, needOf(t, ctx, cw, topH, compact));
        }
        // Settings has no index row, so its height is added to the tallest pass separately.
        tallest = Math.max(tallest, needOf(SETTINGS_TAB, ctx, cw, topH, compact));
        // Small screens: shrink the whole popout (card AND index + margins) to fit, vertically
        // and horizontally — content is only ever scaled, never re-flowed narrower.
        uiScale = Math.min(1f, Math.min((height - 8f) / tallest, (width - 8f) / (w + tabMax)));
        // These are the virtual viewport and mouse in unscaled layout units; everything below is
        // laid out in them.
        int vw = Math.round(width / uiScale);
        int vh = Math.round(height / uiScale);
        int mx = Math.round(mouseX / uiScale);
        int my = Math.round(mouseY / uiScale);
        // begin() must precede every gfx.hit of this frame.
        hits.begin(mx, my);
        if (uiScale < 1f) {
            g.pose().pushMatrix();
            g.pose().scale(uiScale, uiScale);
        }

        int band = CardStyle.band(power.themeColor());
        CardGfx gfx = new CardGfx(g, font, hits, band, mx, my, uiScale);
        int h = need;
        // The index hangs off the popout's LEFT edge, so shift the popout right whenever the
        // labels would clip.
        int x0 = Math.max((vw - w) / 2, tabMax + 4);
        // Centring uses tallest rather than h, so the top edge stays put across tab changes.
        int y0 = vh / 2 - tallest / 2 - 2;

        // The panel, its title, the gear and the frame.
        CardChrome.face(gfx, x0, y0, w, h);
        CardChrome.titleCentred(gfx, power.displayName(), x0, y0, w);
        drawGear(gfx, x0, y0, w);
        // The frame is drawn after the title and gear so its border lies over them.
        CardChrome.frame(gfx, x0, y0, w, h);

        // The active face's body, then the index.
        int faceTop = y0 + bandH + 12;
        CardFace face = FACES.get(tab);
        face.draw(gfx, ctx, x0 + 2 + 20, faceTop, cw, compact);

        // The index: the selected tab joins the card's face, all hang outside the left edge.
        int ty0 = y0 + bandH + 6;
        for (int row = 0; row < tabs.size(); row++) {
            drawIndexTab(gfx, state, tabs.get(row), x0, ty0 + row * 20);
        }
        if (uiScale < 1f) {
            g.pose().popMatrix();
        }
    }

    /** A face's frame-independent draw height — the popout sizes by the tallest face. */
    private int needOf(int t, CardContext ctx, int cw, int topH, boolean compact) {
        return topH + 8 + FACES.get(t).height(ctx, cw, compact) + 10;
    }

    /** The gear button (settings): an outlined cog, lit when the settings face is shown. */
    private void drawGear(CardGfx gfx, int x0, int y0, int w) {
        int gs = 20;
        int gx = CardChrome.buttonX(x0, w);
        int gy = CardChrome.buttonY(y0);
        // Hover and hit share the id "tab/6", so the gear lights only while the pointer is on it.
        int ink = CardChrome.button(gfx, x0, y0, w, tab == SETTINGS_TAB, hits.hover("tab/" + SETTINGS_TAB));
        for (int cy = 0; cy < COG.length; cy++) {
            for (int cx = 0; cx < COG[cy].length(); cx++) {
                // The 11 px glyph is inset 4 px inside the 20 px button.
                if (COG[cy].charAt(cx) == '#') gfx.fill(gx + 4 + cx, gy + 4 + cy, 1, 1, ink);
            }
        }
        gfx.hit(gx, gy, gs, gs, "tab/" + SETTINGS_TAB, () -> tab = SETTINGS_TAB);
    }

    private void drawIndexTab(CardGfx gfx, ClientPowerState state, int t, int x0, int ty) {
        boolean open = tab == t;
        boolean hov = hits.hover("tab/" + t);
        Component label = open ? CardGfx.bold(tabLabel(t)) : tabLabel(t);
        // The stats tab carries the number of unspent skill points as a badge.
        String badge = t == STATS_TAB && state.skillPointsAvailable() > 0
                ? Integer.toString(state.skillPointsAvailable()) : null;
        int bw = badge != null ? font.width(CardGfx.bold(badge)) + 5 : 0;
        int lw = font.width(label) + 14 + (open ? 2 : 0) + bw;
        // The tab reaches 2 px into the popout, over its border, which is how a selected tab joins
        // the face.
        int lx = x0 + 2 - lw;
        // Selected and hovered tabs take the card's face fill; others are darker slabs outside
        // to the left.
        gfx.fill(lx, ty, lw, 18, open || hov ? 0xFF2E2B28 : 0xFF262320);
        gfx.fill(lx, ty, lw, 2, 0xFF141210);
        gfx.fill(lx, ty + 18 - 2, lw, 2, 0xFF141210);
        gfx.fill(lx, ty, 2, 18, 0xFF141210);
        if (!open) {
            // The side that touches the popout is open while the tab is selected, so the seam
            // disappears — one continuous plane with the face.
            gfx.fill(x0, ty, 2, 18, 0xFF141210);
        }
        // Label text is right-aligned 6 px left of x0; the badge sits further left of it.
        int textX = x0 - 6 - font.width(label);
        gfx.text(label, textX, ty + 5, open ? 0xFFEDE8DF : 0xFFA9A39A);
        if (badge != null) gfx.textBold(badge, textX - bw, ty + 5, gfx.band);
        gfx.hit(lx, ty, lw, 18, "tab/" + t, () -> tab = t);
    }

    /** The empty state: a simple centered card stating there's no power, band-topped like the real one. */
    private void renderEmpty(GuiGraphics g) {
        int w = 240;
        int x = (width - w) / 2;
        // Mouse at 0,0 and scale 1: the empty card registers no hover and ignores the fit scale.
        CardGfx gfx = new CardGfx(g, font, hits, CardStyle.band(0x38C6FF), 0, 0, 1f);
        List<String> lines = gfx.wrap(Component.translatable("awakened.screen.none"), w - 40);
        int h = 40 + lines.size() * 9 + 12;
        int y = (height - h) / 2;
        gfx.fill(x, y, w, h, 0xFF2E2B28);
        gfx.fill(x + 2, y + 2, w - 4, 20, gfx.band);
        gfx.textBold(title, x + 20, y + 8, CardStyle.titleInk(gfx.band));
        for (int i = 0; i < lines.size(); i++) {
            gfx.text(lines.get(i), x + 20, y + 32 + i * 9, 0xFFC9C3B8);
        }
        CardChrome.frame(gfx, x, y, w, h);
    }

    // ---- input --------------------------------------------------------------------------

    /** Dispatch a click against this frame's hits (coordinates pulled back through the fit scale). */
    private boolean handleClick(double mouseX, double mouseY) {
        // This divides by the same uiScale the last frame used, matching the hits it registered.
        return hits.click(mouseX / uiScale, mouseY / uiScale);
    }

    /** Click: tabs and face widgets through the hit registry. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button goes to the hit registry.
        if (event.button() == 0 && handleClick(event.x(), event.y())) return true;
        return super.mouseClicked(event, doubleClick);
    }

    /** TAB cycles the tabs; the open-screen key closes. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (handleKey(event.key())) return true;
        return super.keyPressed(event);
    }

    private boolean handleKey(int key) {
        if (key == GLFW.GLFW_KEY_TAB) {
            List<Integer> tabs = indexTabs();
            // indexOf gives -1 for Settings, so (-1 + 1) % size enters at the first row. The list
            // is never empty, since Power is always indexed.
            int i = tabs.indexOf(tab);
            // The settings view has no index row: TAB enters at the top either way.
            tab = tabs.get((i + 1) % tabs.size());
            return true;
        }
        if (key == AwakenedKeybinds.OPEN_SCREEN.getKey().getValue()) {
            onClose();
            return true;
        }
        return false;
    }

    /** Wheel: the active face scrolls its body first; the rest falls to the default handling. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        ClientPowerState state = ClientPowerState.get();
        Power power = currentPower(state);
        if (power != null) {
            CardContext ctx = new CardContext(minecraft, font, state, power, this, memory, t -> tab = t);
            // The wheel reaches a face only while a power is resolved. The empty state has no face
            // to scroll.
            if (FACES.get(tab).scrolled(ctx, scrollY)) return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
