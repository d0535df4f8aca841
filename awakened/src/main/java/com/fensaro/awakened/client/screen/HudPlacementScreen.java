package com.fensaro.awakened.client.screen;

import com.fensaro.awakened.client.ClientConfig;
import com.fensaro.awakened.client.ClientPowerState;
import com.fensaro.awakened.client.FreeHud;
import com.fensaro.awakened.client.HudAnchor;
import com.fensaro.awakened.client.HudElements;
import com.fensaro.awakened.client.HudPlacement;
import com.fensaro.awakened.client.MovableHud;
import com.fensaro.awakened.core.power.Power;
import com.fensaro.awakened.core.power.PowerRegistry;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * Lets the player drag, nudge, hide and reset the client's movable HUD elements.
 *
 * <p>The game is not paused ({@link #isPauseScreen()} is {@code false}). Each element is
 * drawn through its {@link MovableHud#drawPreview(GuiGraphics, HudPlacement.Box) preview}
 * and outlined in the power's theme colour; elements that are turned off get a dark wash.</p>
 */
public final class HudPlacementScreen extends AwakenedScreen {
    private static final int SNAP = 6;
    /** Travel a press can take before it counts as a drag; shorter is a click that selected. */
    private static final int DRAG_SLOP = 3;
    private static final int NUDGE_COARSE = 10;
    /** Minimum button width. */
    private static final int BTN_W = 74;
    private static final int BTN_H = 20;
    private static final int BTN_GAP = 6;
    /** Horizontal room kept around a button's label. */
    private static final int BTN_PAD = 14;
    private static final int DIM = 0xFFA8A8B0;
    private static final int WARN = 0xFFFFD98A;

    private static final int LINE_H = 10;
    private static final int TEXT_TOP = 14;

    /** The two stops that darken the screen without ever hiding it. */
    private static final int DIM_TOP = 0x70101018;
    private static final int DIM_BOTTOM = 0x96101018;

    /** A wash over an element that is turned off. */
    private static final int OFF_WASH = 0x99101014;

    /** Alpha of the ghost line drawn where an element is being dropped. */
    private static final int GHOST_LINE = 0x77;
    /** Alpha of the wash filling the ghost, held low so it never reads as another element. */
    private static final int GHOST_WASH = 0x1C;

    /** Behind the header so the wrapped lines read over the backdrop, not across it. */
    private static final int HEADING_BACKDROP = 0xB4080810;

    private final List<MovableHud> elements;
    private int selected;

    private boolean dragging;
    /** Where the held element is held while it moves. */
    private int dragX;
    private int dragY;
    /** Where the element was picked up, the fixed point everything else moves relative to. */
    private int pickupX;
    private int pickupY;
    /** The button that grabbed the element, so releasing any other lets go of nothing. */
    private int dragButton = -1;
    private double grabDx;
    private double grabDy;
    /** Where the press began, so a click without travel is never taken for a drag. */
    private double pressX;
    private double pressY;
    /**
     * Separate from dragging: a grab starts the drag, but only travel past DRAG_SLOP lets it move.
     */
    private boolean dragMoved;

    /** Unsaved moves, so leaving never writes the config for a screen that changed nothing. */
    private boolean changed;

    /**
     * -1 means no guide; moveTo sets a column or row when it snaps.
     */
    private int guideX = -1;
    private int guideY = -1;

    /** The anchor band each axis snapped to during the drag, NaN when it did not snap. */
    private float snapBandX = Float.NaN;
    private float snapBandY = Float.NaN;

    /**
     * The row of action buttons: per-element buttons while something is selected, always
     * closed by <i>Done</i>. They are rebuilt with the selection so the row never offers an
     * action that has stopped applying.
     */
    private final List<AbstractWidget> controls = new ArrayList<>();

    /** The bottom edge of the heading, so the actions can be kept clear of shifted text. */
    private int textBottom = TEXT_TOP + 2 * LINE_H;

    public HudPlacementScreen() {
        super(Component.translatable("awakened.screen.hud_move_title"));
        this.elements = HudElements.relevant();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        super.init();
        // Keeps the selection within the element list.
        selected = Math.max(0, Math.min(selected, elements.size() - 1));
        // init also runs again after a resize, and a drag held across it would keep coordinates
        // measured against the old screen size.
        endDrag();
        rebuildControls();
        // Paired with removed(), which passes null, so the list is only handed over while this
        // screen is open.
        HudPlacement.placing(elements);
    }

    private void rebuildControls() {
        clearWidgets();
        controls.clear();
        MovableHud hud = selection();
        if (hud != null) {
            controls.add(button(Component.translatable(hud.enabled()
                    ? "awakened.screen.hud_move_hide" : "awakened.screen.hud_move_show"),
                    b -> {
                        // Rebuilt so the button label flips between hide and show.
                        hud.setEnabled(!hud.enabled());
                        changed = true;
                        rebuildControls();
                    }));
            controls.add(button(Component.translatable("awakened.screen.hud_move_reset"),
                    b -> reset()));
            // No toggle without company to keep together, so the button is not offered rather than offered dead.
            if (hasGroupMates(hud)) {
                controls.add(button(Component.translatable(ClientConfig.HUD_MOVE_TOGETHER.get()
                                ? "awakened.screen.hud_move_group_off" : "awakened.screen.hud_move_group_on"),
                        b -> {
                            ClientConfig.HUD_MOVE_TOGETHER.set(!ClientConfig.HUD_MOVE_TOGETHER.get());
                            changed = true;
                            rebuildControls();
                        }));
            }
        }
        if (elements.size() > 1) {
            controls.add(button(Component.translatable("awakened.screen.hud_move_reset_all"),
                    b -> resetAll()));
        }
        controls.add(button(CommonComponents.GUI_DONE, b -> onClose()));
        controls.forEach(this::addRenderableWidget);
        layoutControls();
    }

    /** A button sized to fit its label, never narrower than {@link #BTN_W}. */
    private Button button(Component label, Button.OnPress onPress) {
        // The label's width plus BTN_PAD, but never under BTN_W.
        int w = Math.max(BTN_W, font.width(label) + BTN_PAD);
        return Button.builder(label, onPress).bounds(0, 0, w, BTN_H).build();
    }

    @Override
    public void removed() {
        HudPlacement.placing(null);
        // The config is written only when something was stored, reset or toggled.
        if (changed) ClientConfig.save();
        super.removed();
    }

    /** The selected element, or {@code null} when there are no elements. */
    private @Nullable MovableHud selection() {
        return selected >= 0 && selected < elements.size() ? elements.get(selected) : null;
    }

    /** Where an element is drawn this frame: the held element and its carried group follow the drag. */
    private HudPlacement.Box boxOf(int index) {
        MovableHud hud = elements.get(index);
        HudPlacement.Box live = hud.layout(width, height);
        if (dragging) {
            if (index == selected) {
                // For an element that snaps itself this is where it will land, which may differ
                // from the held point drawGhost outlines.
                return hud.previewDrop(dragX, dragY, live.width(), live.height(), width, height);
            }
            // The outlines sit directly on the element, so without this a group visibly
            // staying put while only its grabbed part moves looks like the grouping failing.
            MovableHud held = selection();
            if (held != null && carries(held, hud)) {
                return carry(hud, live, dragX - pickupX, dragY - pickupY);
            }
        }
        return live;
    }

    /** Whether the other element shares this one's HUD group. */
    private static boolean belongsWith(MovableHud hud, MovableHud other) {
        // other != hud keeps an element from counting as its own group mate.
        return other != hud && other.hudGroup().equals(hud.hudGroup());
    }

    private static boolean carries(MovableHud hud, MovableHud other) {
        return ClientConfig.HUD_MOVE_TOGETHER.get() && belongsWith(hud, other);
    }

    /** Whether there is anything for the toggle to do, so the button is not offered where it has no meaning. */
    private boolean hasGroupMates(MovableHud hud) {
        for (MovableHud other : elements) {
            if (belongsWith(hud, other)) return true;
        }
        return false;
    }

    private List<MovableHud> carriedMates(MovableHud hud) {
        List<MovableHud> mates = new ArrayList<>();
        for (MovableHud other : elements) {
            if (carries(hud, other)) mates.add(other);
        }
        return mates;
    }

    private HudPlacement.Box movedBounds(MovableHud hud, HudPlacement.Box rest) {
        int left = rest.x();
        int top = rest.y();
        int right = rest.right();
        int bottom = rest.bottom();
        for (MovableHud mate : carriedMates(hud)) {
            HudPlacement.Box box = mate.layout(width, height);
            left = Math.min(left, box.x());
            top = Math.min(top, box.y());
            right = Math.max(right, box.right());
            bottom = Math.max(bottom, box.bottom());
        }
        // The union of the element and every carried mate, which the clamps treat as one span.
        return new HudPlacement.Box(left, top, right - left, bottom - top);
    }

    /** The part of a move that keeps a span of the given size on screen. */
    private static int clampDelta(int d, int start, int size, int screen) {
        return HudPlacement.clampToScreen(start + d, size, screen) - start;
    }

    private HudPlacement.Box carry(MovableHud mate, HudPlacement.Box rest, int dx, int dy) {
        return mate.previewDrop(rest.x() + dx, rest.y() + dy, rest.width(), rest.height(), width, height);
    }

    /** Moves and stores everything carried along with the element that just moved, by the same delta. */
    private void carryGroup(MovableHud hud, int dx, int dy, @Nullable HudAnchor anchor) {
        // A zero delta cannot move any mate, so the layout pass is skipped.
        if (dx == 0 && dy == 0) return;
        for (MovableHud mate : carriedMates(hud)) {
            HudPlacement.Box rest = mate.layout(width, height);
            HudPlacement.Box landing = carry(mate, rest, dx, dy);
            // Nothing to store for a mate the move leaves in place.
            if (landing.x() == rest.x() && landing.y() == rest.y()) continue;
            store(mate, landing, anchor);
        }
    }

    private void reset() {
        MovableHud hud = selection();
        if (hud != null) clear(hud);
        endDrag();
    }

    private void resetAll() {
        for (MovableHud hud : elements) clear(hud);
        endDrag();
    }

    private void store(MovableHud hud, HudPlacement.Box box, @Nullable HudAnchor anchor) {
        if (anchor != null && hud instanceof FreeHud free) {
            free.place(box.x(), box.y(), box.width(), box.height(), width, height, anchor);
        } else {
            hud.place(box.x(), box.y(), box.width(), box.height(), width, height);
        }
        changed = true;
    }

    /** Returns an element to its default place; does nothing if it has no stored placement. */
    private void clear(MovableHud hud) {
        // Resetting an element already at its default does not mark the screen changed.
        if (!hud.hasStoredPlacement()) return;
        hud.resetPlacement();
        changed = true;
    }

    private void endDrag() {
        dragging = false;
        dragMoved = false;
        dragButton = -1;
        clearSnap();
    }

    private void clearSnap() {
        guideX = -1;
        guideY = -1;
        snapBandX = Float.NaN;
        snapBandY = Float.NaN;
    }

    /** A translucent gradient instead of the usual backdrop, so the HUD behind stays visible. */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fillGradient(0, 0, width, height, DIM_TOP, DIM_BOTTOM);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int theme = theme();
        // -1 means no guide on that axis.
        if (guideX >= 0) g.fill(guideX, 0, guideX + 1, height, GuiPanels.withAlpha(theme, 0x55));
        if (guideY >= 0) g.fill(0, guideY, width, guideY + 1, GuiPanels.withAlpha(theme, 0x55));

        // Highlights the element a press here would grab, unless a button takes the click.
        int hovered = boxWinsClick(mouseX, mouseY) ? elementAt(mouseX, mouseY) : -1;

        for (int i = 0; i < elements.size(); i++) {
            drawElement(g, i, boxOf(i), theme, i == hovered);
        }

        drawDragGhost(g, theme);

        // Must run before layoutControls, which reads the textBottom this sets.
        drawHeading(g);
        // Laid out every frame because the held element and the heading height both change while
        // the screen is open.
        layoutControls();
        for (Renderable widget : renderables) {
            widget.render(g, mouseX, mouseY, partialTick);
        }
    }

    private void drawElement(GuiGraphics g, int index, HudPlacement.Box box, int theme, boolean hovered) {
        MovableHud hud = elements.get(index);
        hud.drawPreview(g, box);
        if (!hud.enabled()) g.fill(box.x(), box.y(), box.right(), box.bottom(), OFF_WASH);
        boolean isSelected = index == selected;
        int alpha;
        if (isSelected) {
            // The selected outline brightens while held or hovered; others stay faint unless
            // hovered.
            alpha = dragging || hovered ? 0xEE : 0xAA;
        } else {
            alpha = hovered ? 0x88 : 0x44;
        }
        int accent = hud.enabled() ? theme : DIM;
        GuiPanels.outline(g, box.x() - 2, box.y() - 2, box.width() + 4, box.height() + 4,
                GuiPanels.withAlpha(accent, alpha));
        if (isSelected) {
            // Four-pixel, one-pixel-thick ticks at each corner of the outline mark the selection.
            int tick = GuiPanels.withAlpha(GuiPanels.lighten(theme, 0.4f), 0xFF);
            int x0 = box.x() - 2;
            int y0 = box.y() - 2;
            int x1 = box.right() + 2;
            int y1 = box.bottom() + 2;
            g.fill(x0, y0, x0 + 4, y0 + 1, tick);
            g.fill(x0, y0, x0 + 1, y0 + 4, tick);
            g.fill(x1 - 4, y0, x1, y0 + 1, tick);
            g.fill(x1 - 1, y0, x1, y0 + 4, tick);
            g.fill(x0, y1 - 1, x0 + 4, y1, tick);
            g.fill(x0, y1 - 4, x0 + 1, y1, tick);
            g.fill(x1 - 4, y1 - 1, x1, y1, tick);
            g.fill(x1 - 1, y1 - 4, x1, y1, tick);
        }
    }

    /**
     * For an element that snaps itself, outlines where the cursor is holding it whenever that
     * differs from where it will land.
     */
    private void drawDragGhost(GuiGraphics g, int theme) {
        if (!dragging) return;
        MovableHud hud = selection();
        if (hud == null || !hud.snapsItself()) return;
        HudPlacement.Box landing = boxOf(selected);
        // The ghost appears only where the held point and the landing differ.
        if (landing.x() == dragX && landing.y() == dragY) return;
        g.fill(dragX, dragY, dragX + landing.width(), dragY + landing.height(),
                GuiPanels.withAlpha(theme, GHOST_WASH));
        GuiPanels.outline(g, dragX - 2, dragY - 2, landing.width() + 4, landing.height() + 4,
                GuiPanels.withAlpha(theme, GHOST_LINE));
    }

    private void drawHeading(GuiGraphics g) {
        // At least 80 pixels wide even on narrow screens, otherwise 12 pixels in from each side.
        int wrapW = Math.max(80, width - 24);
        MovableHud hud = selection();
        if (hud == null) {
            textBottom = drawWrapped(g, Component.translatable("awakened.screen.hud_move_none"),
                    TEXT_TOP, DIM, wrapW);
            return;
        }
        int top = drawWrapped(g, nameLine(hud), TEXT_TOP, theme(), wrapW);
        textBottom = drawWrapped(g, Component.translatable(hintKey(hud)), top, DIM, wrapW);
    }

    /** The selected element's name, tagged when it is turned off or moves with its group. */
    private Component nameLine(MovableHud hud) {
        MutableComponent line = Component.translatable("awakened.screen.hud_move_selected", hud.hudName());
        if (!hud.enabled()) {
            line = line.append(CommonComponents.SPACE)
                    .append(Component.translatable("awakened.screen.hud_move_off")
                            .withStyle(style -> style.withColor(0xFFD98A)));
        }
        // Gated on there being anything to carry, because the tag over a lone element would claim company that is not there.
        if (ClientConfig.HUD_MOVE_TOGETHER.get() && hasGroupMates(hud)) {
            line = line.append(CommonComponents.SPACE)
                    .append(Component.translatable("awakened.screen.hud_move_grouped")
                            .withStyle(style -> style.withColor(0xA8A8B0)));
        }
        return line;
    }

    /** Elements that snap themselves get their own hint. */
    private String hintKey(MovableHud hud) {
        boolean many = elements.size() > 1;
        if (hud.snapsItself()) {
            return many ? "awakened.screen.hud_move_hint_snap_many" : "awakened.screen.hud_move_hint_snap";
        }
        return many ? "awakened.screen.hud_move_hint_many" : "awakened.screen.hud_move_hint";
    }

    private int drawWrapped(GuiGraphics g, Component text, int top, int colour, int wrapW) {
        List<FormattedCharSequence> lines = font.split(text, wrapW);
        int lineY = top;
        for (FormattedCharSequence line : lines) {
            int lineW = font.width(line);
            int x = width / 2 - lineW / 2;
            // Empty lines get no backdrop; the strip runs 3 pixels past the text on each side.
            if (lineW > 0) g.fill(x - 3, lineY - 1, x + lineW + 3, lineY + LINE_H - 1, HEADING_BACKDROP);
            g.drawString(font, line, x, lineY, colour);
            lineY += LINE_H;
        }
        return lineY;
    }

    private void layoutControls() {
        if (controls.isEmpty()) return;
        // Starting at -BTN_GAP counts one gap fewer than buttons: three 74-pixel buttons give -6 +
        // 3 * 80 = 234.
        int rowW = -BTN_GAP;
        for (AbstractWidget control : controls) rowW += control.getWidth() + BTN_GAP;
        // A row wider than the screen gives a negative left and runs off both sides.
        int left = (width - rowW) / 2;
        int rowY = height - BTN_H - 8;
        // Guards the empty list, where selected is still 0.
        if (selected < elements.size()) {
            HudPlacement.Box box = boxOf(selected);
            // The button row moves above the selected element if it would cover it.
            if (box.overlaps(left, rowY, rowW, BTN_H)) {
                // The heading takes priority: if the element sits near the top, the row stops 4
                // pixels under the text even if it then overlaps the element.
                rowY = Math.max(textBottom + 4, box.y() - BTN_H - 6);
            }
        }
        int cursor = left;
        for (AbstractWidget control : controls) {
            control.setPosition(cursor, rowY);
            cursor += control.getWidth() + BTN_GAP;
        }
    }

    private static int theme() {
        Power power = PowerRegistry.get(ClientPowerState.get().powerId());
        // The fallback colour is used when the current power id has no registered power.
        return power != null ? power.themeColor() : 0xFF38C6FF;
    }

    /** The element a press at this point grabs: the selected one if it is there, else the smallest one containing it. */
    private int elementAt(double mx, double my) {
        // The selected element is tested first so a smaller element overlapping it cannot take a
        // press meant for it.
        if (selected < elements.size() && boxOf(selected).contains(mx, my)) return selected;
        int best = -1;
        long bestArea = Long.MAX_VALUE;
        // Searching from the end with a strict less-than gives equal-sized overlaps to the later
        // element.
        for (int i = elements.size() - 1; i >= 0; i--) {
            HudPlacement.Box box = boxOf(i);
            if (box.contains(mx, my)) {
                // Computed as long so width times height cannot overflow int.
                long area = (long) box.width() * box.height();
                if (area < bestArea) {
                    bestArea = area;
                    best = i;
                }
            }
        }
        return best;
    }

    /** A click goes to the HUD unless it lands on a button outside the selected element. */
    private boolean boxWinsClick(double mx, double my) {
        // Inside the selected element the HUD wins even over a button, so the element can still be
        // grabbed where the row covers it.
        if (selected < elements.size() && boxOf(selected).contains(mx, my)) return true;
        for (AbstractWidget control : controls) {
            if (control.isMouseOver(mx, my)) return false;
        }
        return true;
    }

    private void select(int index) {
        if (index == selected || index < 0 || index >= elements.size()) return;
        selected = index;
        endDrag();
        rebuildControls();
    }

    private boolean grab(double mx, double my, int button) {
        int index = elementAt(mx, my);
        if (index < 0) return false;
        // Must come before the fields below, because select() ends any drag and would reset
        // dragging and dragButton.
        select(index);
        // dragging is false at this point, so this is the live layout, not a preview.
        HudPlacement.Box box = boxOf(index);
        dragging = true;
        dragMoved = false;
        dragButton = button;
        dragX = box.x();
        dragY = box.y();
        // Fixed for the whole drag, since the element only ever follows the cursor by delta.
        pickupX = box.x();
        pickupY = box.y();
        pressX = mx;
        pressY = my;
        // The offset from the element's corner to the cursor, kept so the point under the cursor
        // stays under it.
        grabDx = mx - box.x();
        grabDy = my - box.y();
        return true;
    }

    /**
     * A drag records nothing until the cursor has actually travelled, so a press that should
     * select is not also stored as a move and the element does not lurch under a still hand.
     */
    private void dragTo(double mx, double my) {
        if (!dragMoved) {
            // Both axes must stay under DRAG_SLOP for the press to count as still; once exceeded,
            // dragMoved stays true for the rest of the drag, even if the cursor comes back.
            if (Math.abs(mx - pressX) < DRAG_SLOP && Math.abs(my - pressY) < DRAG_SLOP) return;
            dragMoved = true;
        }
        moveTo((int) Math.round(mx - grabDx), (int) Math.round(my - grabDy));
    }

    /**
     * Aligns the held group's bounds with the screen's edges and centre lines within
     * {@link #SNAP} pixels, showing a guide and recording the band it snapped to. Elements
     * that snap themselves are only held, not aligned.
     */
    private void moveTo(int nx, int ny) {
        clearSnap();

        MovableHud hud = elements.get(selected);
        HudPlacement.Box bounds = heldBounds();
        // How far the held element sits from the left or top of its group's bounds, so each target
        // below puts the bounds, not the element, on the line.
        int offX = pickupX - bounds.x();
        int offY = pickupY - bounds.y();

        // No guide is drawn and no band recorded for these, so drop() stores them without an
        // anchor.
        if (hud.snapsItself()) {
            holdAt(bounds, nx, ny);
            return;
        }

        // For example, bounds at x 40 with pickupX 60 give offX 20, so nearX is 22 and the bounds'
        // left edge lands at the 2-pixel margin.
        int nearX = 2 + offX;
        // Puts the bounds' right edge 2 pixels in from the screen's right edge; the guide at width
        // - 3 marks its last column.
        int farX = width - bounds.width() - 2 + offX;
        int midX = (width - bounds.width()) / 2 + offX;
        // Near edge, far edge, then centre: the first target within SNAP wins, so on a cramped
        // axis an edge takes priority over the centre.
        if (Math.abs(nx - nearX) <= SNAP) {
            nx = nearX;
            guideX = 2;
            snapBandX = 0f;
        } else if (Math.abs(nx - farX) <= SNAP) {
            nx = farX;
            guideX = width - 2 - 1;
            snapBandX = 1f;
        } else if (Math.abs(nx - midX) <= SNAP) {
            nx = midX;
            guideX = width / 2;
            snapBandX = 0.5f;
        }

        int nearY = 2 + offY;
        int farY = height - bounds.height() - 2 + offY;
        int midY = (height - bounds.height()) / 2 + offY;
        if (Math.abs(ny - nearY) <= SNAP) {
            ny = nearY;
            guideY = 2;
            snapBandY = 0f;
        } else if (Math.abs(ny - farY) <= SNAP) {
            ny = farY;
            guideY = height - 2 - 1;
            snapBandY = 1f;
        } else if (Math.abs(ny - midY) <= SNAP) {
            ny = midY;
            guideY = height / 2;
            snapBandY = 0.5f;
        }

        holdAt(bounds, nx, ny);
    }

    /** The bounds of the dragged element at its pickup point, together with its carried group. */
    private HudPlacement.Box heldBounds() {
        MovableHud hud = elements.get(selected);
        HudPlacement.Box live = hud.layout(width, height);
        return movedBounds(hud, new HudPlacement.Box(pickupX, pickupY, live.width(), live.height()));
    }

    /** Holds the element at the requested point, as far as the whole held group stays on screen. */
    private void holdAt(HudPlacement.Box bounds, int nx, int ny) {
        // clampDelta works on the whole group's bounds, so the element stops where its furthest
        // mate would leave the screen.
        dragX = pickupX + clampDelta(nx - pickupX, bounds.x(), bounds.width(), width);
        dragY = pickupY + clampDelta(ny - pickupY, bounds.y(), bounds.height(), height);
    }

    private void drop() {
        if (!dragging) return;
        MovableHud hud = selection();
        if (hud != null) {
            HudPlacement.Box box = boxOf(selected);
            // A press without travel leaves the landing at the pickup point and writes nothing.
            if (box.x() != pickupX || box.y() != pickupY) {
                // box is the landing from previewDrop, which for an element that snaps itself can
                // differ from where the cursor held it.
                HudAnchor anchor = hud.snapsItself() ? null : droppedAnchor(box);
                store(hud, box, anchor);
                // The whole group travels by the same delta.
                carryGroup(hud, dragX - pickupX, dragY - pickupY, anchor);
            }
        }
        endDrag();
    }

    /**
     * Which anchor a dropped element settles on: the snapped band on each axis if the drag
     * snapped it to a guide, else the band nearest its centre.
     */
    private HudAnchor droppedAnchor(HudPlacement.Box box) {
        // Integer division puts the centre half a pixel left or up for odd sizes.
        HudAnchor inferred = HudAnchor.nearest(box.x() + box.width() / 2, box.y() + box.height() / 2, width, height);
        return HudAnchor.of(
                Float.isNaN(snapBandX) ? inferred.bandX() : snapBandX,
                Float.isNaN(snapBandY) ? inferred.bandY() : snapBandY);
    }

    /** Returns to the Character screen rather than closing to the game. */
    @Override
    public void onClose() {
        // Stores a drag still in progress before leaving; changing screens then calls removed(),
        // which saves it.
        drop();
        if (minecraft != null) {
            minecraft.setScreen(new CharacterScreen(6));
        } else {
            super.onClose();
        }
    }

    /**
     * Drives the screen from the keyboard: Tab cycles the selection (Shift+Tab backwards), and
     * the arrows nudge the selected element and its carried group, ten pixels at a time with
     * Shift.
     *
     * <p>While something is grabbed, the arrows move the held element instead, clamped the
     * same way as the pointer.</p>
     */
    private boolean handleKey(int key, boolean shift) {
        // Also keeps Tab from taking a modulo by zero, which would throw ArithmeticException.
        if (elements.isEmpty()) return false;
        if (key == GLFW.GLFW_KEY_TAB) {
            // Adding size - 1 is a step of -1 that never makes the sum negative: with 4 elements,
            // Shift+Tab from 0 gives (0 + 3) % 4 = 3.
            int step = shift ? elements.size() - 1 : 1;
            select((selected + step) % elements.size());
            return true;
        }
        int dirX = key == GLFW.GLFW_KEY_LEFT ? -1 : key == GLFW.GLFW_KEY_RIGHT ? 1 : 0;
        int dirY = key == GLFW.GLFW_KEY_UP ? -1 : key == GLFW.GLFW_KEY_DOWN ? 1 : 0;
        // Any other key returns false so super.keyPressed still sees it, including Escape, which
        // closes through onClose().
        if (dirX == 0 && dirY == 0) return false;
        MovableHud hud = selection();
        if (hud == null) return false;
        int step = shift ? NUDGE_COARSE : 1;
        HudPlacement.Box box = boxOf(selected);
        int w = box.width();
        int h = box.height();

        if (dragging) {
            int wasX = dragX;
            int wasY = dragY;
            // The clamp uses the group's bounds at pickup, so the arrows can never push a carried
            // mate off screen.
            holdAt(heldBounds(), dragX + dirX * step, dragY + dirY * step);
            // Stepping is not the pointer travelling, so the grab has to travel with the
            // element or the next mouse move would throw it straight back.
            grabDx -= dragX - wasX;
            grabDy -= dragY - wasY;
            // A keyboard step leaves the guide it was snapped to, so the drop falls back to the
            // band nearest the centre.
            clearSnap();
            return true;
        }

        HudPlacement.Box bounds = movedBounds(hud, box);
        // The clamp is measured on the group's bounds, so the delta stored for the element is the
        // one every carried mate can also take.
        int dx = clampDelta(dirX * hud.nudgeStep(step, width), bounds.x(), bounds.width(), width);
        int dy = clampDelta(dirY * hud.nudgeStep(step, height), bounds.y(), bounds.height(), height);
        HudPlacement.Box landed = hud.previewDrop(box.x() + dx, box.y() + dy, w, h, width, height);
        // previewDrop can refuse or round a step for an element that snaps itself, so only an
        // actual change in position is stored.
        if (landed.x() != box.x() || landed.y() != box.y()) {
            store(hud, landed, null);
            // Mates get the clamped delta, not the distance the element itself landed.
            carryGroup(hud, dx, dy, null);
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (handleKey(event.key(), event.hasShiftDown())) return true;
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button grabs; a press outside every element falls through to super so the
        // buttons get it.
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT && boxWinsClick(event.x(), event.y())
                && grab(event.x(), event.y(), event.button())) {
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Only the button that started the grab moves the element.
        if (dragging && event.button() == dragButton) {
            dragTo(event.x(), event.y());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releasing a different button does nothing here; the release always reaches super so
        // widgets see it too.
        if (event.button() == dragButton) drop();
        return super.mouseReleased(event);
    }

}
