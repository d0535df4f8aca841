package com.fensaro.awakened.client.screen;

import com.fensaro.awakened.client.screen.wheel.SolidWheelSkin;
import com.fensaro.awakened.client.screen.wheel.WheelSkin;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Generic hold-a-key radial picker. Callers differentiate by options + payload + title.
 *
 * <p>The wheel stays open while the bound key is held; {@link #tick()} watches the open key and
 * commits the selection on release.
 *
 * <p>Locked wedges soft-fail when picked at release instead of firing their action. The hover index
 * is recomputed each frame so the commit knows which slot to fire.
 *
 * <p>Geometry + chrome are delegated to a {@link WheelSkin}: {@link SolidWheelSkin} by default, or
 * any skin the opener passes in. The hover slot is computed via the skin each frame so the wedge
 * under the cursor always matches what's drawn.
 */
public final class RadialWheelScreen extends AwakenedScreen {

    /**
     * One wedge in the wheel. {@code color} is an ARGB tint so different options get a distinct
     * visual identity.
     *
     * <p>{@code locked} signals the wedge is gated; {@code lockHint} is the reason shown when a
     * locked wedge is picked. {@code payloadIndex} is the value handed to the select callback.
     */
    public record RadialOption(
            Identifier icon,
            int color,
            Component label,
            boolean locked,
            Component lockHint,
            boolean selected,
            int payloadIndex,
            Component cost,
            boolean affordable,
            ItemStack stack) {

        /**
         * Convenience form for options without an item; stack defaults to ItemStack.EMPTY.
         */
        public RadialOption(
                Identifier icon,
                int color,
                Component label,
                boolean locked,
                Component lockHint,
                boolean selected,
                int payloadIndex,
                Component cost,
                boolean affordable) {
            this(icon, color, label, locked, lockHint, selected, payloadIndex, cost, affordable, ItemStack.EMPTY);
        }
    }

    private final List<RadialOption> options;
    private final IntConsumer onSelect;
    private final KeyMapping openKey;
    /** Wheel index committed when the key is released with no explicit selection; {@code -1} = none (no-op). */
    private final int fallback;
    private final WheelSkin skin;
    /**
     * -1 while no wedge is under the cursor. Reassigned from the skin on every render, so commit
     * acts on the hover from the last drawn frame.
     */
    private int hovered = -1;
    /**
     * Guards commit so it acts at most once, even though tick keeps calling it until the screen is
     * gone.
     */
    private boolean committed = false;

    /** Open with no fallback (releasing without choosing is a no-op). */
    public RadialWheelScreen(Component title, List<RadialOption> options, IntConsumer onSelect, KeyMapping openKey) {
        this(title, options, onSelect, openKey, -1);
    }

    /** Open with a skin + a fallback index committed when the open key is released without a selection. */
    public RadialWheelScreen(Component title, List<RadialOption> options, IntConsumer onSelect, KeyMapping openKey,
                             int fallback, WheelSkin skin) {
        super(title);
        this.options = options;
        this.onSelect = onSelect;
        this.openKey = openKey;
        this.fallback = fallback;
        this.skin = skin;
    }

    /** Open with a fallback and the default {@link SolidWheelSkin}. */
    public RadialWheelScreen(Component title, List<RadialOption> options, IntConsumer onSelect, KeyMapping openKey,
                             int fallback) {
        this(title, options, onSelect, openKey, fallback, new SolidWheelSkin());
    }

    /** Does not pause single-player. */
    @Override public boolean isPauseScreen() { return false; }

    /**
     * {@code true} while the physical key backing {@code mapping} is held.
     *
     * <p>Checks the physical state directly: the mouse button for {@link InputConstants.Type#MOUSE}
     * bindings, the window key state for {@link InputConstants.Type#KEYSYM} bindings, and
     * {@code isDown()} for any other type. An unbound key ({@link InputConstants#UNKNOWN}) is never held.
     */
    public static boolean keyHeld(KeyMapping mapping) {
        InputConstants.Key key = mapping.getKey();
        int keyCode = key.getValue();
        // An unbound mapping never counts as held, so a wheel opened from it commits on its first
        // tick.
        if (keyCode == InputConstants.UNKNOWN.getValue()) return false;
        Minecraft mc = Minecraft.getInstance();
        Window window = mc.getWindow();
        long handle = window.handle();
        // Mouse buttons are read straight from GLFW for this window, not through the mapping's
        // state.
        if (key.getType() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(handle, keyCode) == GLFW.GLFW_PRESS;
        }
        // Types other than MOUSE and KEYSYM, such as scancodes, fall back to the mapping's own
        // isDown.
        if (key.getType() != InputConstants.Type.KEYSYM) return mapping.isDown();
        return InputConstants.isKeyDown(window, keyCode);
    }

    @Override
    public void tick() {
        super.tick();
        // Commit as soon as the open key is released.
        if (!isOpenKeyHeld()) {
            // Runs every tick once the key is up; the committed flag makes only the first call
            // take effect.
            commit();
        }
    }

    private boolean isOpenKeyHeld() {
        return keyHeld(openKey);
    }

    /** Lets the skin lay out the wheel for the current screen size. */
    @Override
    protected void init() {
        super.init();
        // Must run on every init, including resizes, so the skin's hit-test and drawing match the
        // current size and option count.
        this.skin.layout(this.width, this.height, this.options.size());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Mouse position relative to wheel center, in screen pixels. The skin's hit-test owns "what
        // wedge is the cursor over" so the visual matches the pick.
        double dx = mouseX - this.width / 2.0;
        double dy = mouseY - this.height / 2.0;
        // Hover is taken from the skin right before drawing, so the highlighted wedge and the
        // committed wedge always agree.
        this.hovered = this.skin.hover(dx, dy);

        this.skin.draw(g, this.minecraft.font, this.options, this.hovered);
    }

    /**
     * Commit the hovered wedge's payload (or the fallback when nothing is hovered), then close.
     * Only runs once. Locked wedges soft-fail with the localized reason instead of firing.
     */
    private void commit() {
        if (this.committed) return;
        this.committed = true;
        // No hovered wedge: use the fallback instead. A locked fallback still soft-fails below.
        int picked = this.hovered >= 0 ? this.hovered : this.fallback;
        // This covers no hover with fallback -1, or an index past the list. The screen just closes
        // and nothing fires.
        if (picked < 0 || picked >= this.options.size()) {
            onClose();
            return;
        }
        RadialOption opt = this.options.get(picked);
        if (opt.locked()) {
            softFail(opt);
        } else {
            // The callback receives payloadIndex, not the wedge's position in the wheel.
            this.onSelect.accept(opt.payloadIndex());
        }
        onClose();
    }

    /** Brief on-screen + audible "can't pick that" feedback; nothing is sent to the server. */
    private void softFail(RadialOption opt) {
        // Without a player there is nowhere to play the sound or show the message, so the
        // soft-fail is silent; commit still closes the screen.
        if (this.minecraft == null || this.minecraft.player == null) return;
        this.minecraft.player.playSound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.4f, 0.7f);
        // A null lockHint falls back to the label-only message.
        Component reason = opt.lockHint() != null
                ? Component.translatable("awakened.wheel.locked_hint", opt.label(), opt.lockHint())
                : Component.translatable("awakened.wheel.locked", opt.label());
        // true puts the message on the action bar rather than in chat.
        this.minecraft.player.displayClientMessage(reason, true);
    }

    /**
     * Swallow every queued press of the open key before closing, so the press that opened this
     * wheel isn't picked up again and used to reopen it.
     */
    @Override
    public void onClose() {
        // consumeClick reports one queued press per call, so the loop ends once the queue is
        // empty.
        while (this.openKey.consumeClick()) {
            // discard
        }
        super.onClose();
    }
}
