/*
 * Implements a hold-to-select radial menu that a pluggable skin lays out, hit-tests and draws. The
 * shorter constructors chain to the full one, adding a fallback of -1 and a SolidWheelSkin. init()
 * lays the skin out for the option count, and each render() asks the skin which slice lies under
 * the cursor and stores that index. tick() polls the open key's physical state; on release,
 * commit() picks the hovered or fallback slice, then calls onSelect or shows a locked hint, and
 * closes. committed keeps the commit to one run, and onClose() drains queued key clicks.
 */
package com.fensaro.awakened.client.screen;

import com.fensaro.awakened.client.screen.wheel.SolidWheelSkin;
import com.fensaro.awakened.client.screen.wheel.WheelSkin;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * An in-world radial wheel: hold the wheel key to open a ring centered on the
 * screen; move the mouse toward a slice and release to commit it. The content
 * is supplied as {@link RadialOption}s and the caller owns the meaning of the
 * chosen slot (via the {@code payloadIndex}).
 *
 * The ring's <em>look</em> is pluggable ({@link WheelSkin}); layout,
 * hit-testing and drawing are delegated to it.
 *
 * Hold-gated: the screen commits on key release. Releasing on a locked slice
 * plays a fail sound and shows a hint instead of committing.
 */
public final class RadialWheelScreen extends AwakenedScreen {

    /**
     * One slice of the wheel.
     *
     * @param icon         icon texture
     * @param color        tint behind the icon
     * @param label        short name of the slice
     * @param locked       true if this slice cannot be committed; releasing on
     *                     it shows a hint instead
     * @param lockHint     extra detail for the locked hint; may be null
     * @param selected     true if this slice is the active selection
     * @param payloadIndex value passed to {@link #onSelect}
     * @param cost         resource / requirement line for the slice
     * @param affordable   whether the cost can currently be paid
     * @param stack        item shown for the slice; empty when none
     */
    public record RadialOption(ResourceLocation icon, int color, Component label,
                               boolean locked, Component lockHint,
                               boolean selected, int payloadIndex,
                               Component cost, boolean affordable,
                               ItemStack stack) {

        /** As {@link #RadialOption(ResourceLocation, int, Component, boolean,
            Component, boolean, int, Component, boolean, ItemStack)} with an
            empty stack. */
        public RadialOption(ResourceLocation icon, int color, Component label,
                            boolean locked, Component lockHint,
                            boolean selected, int payloadIndex,
                            Component cost, boolean affordable) {
            // Fills the stack with ItemStack.EMPTY.
            this(icon, color, label, locked, lockHint, selected, payloadIndex,
                    cost, affordable, ItemStack.EMPTY);
        }
    }

    /**
     * The list position is the slice index used by the skin, hovered and fallback; the value
     * passed to onSelect is the option's payloadIndex.
     */
    private final List<RadialOption> options;
    private final IntConsumer onSelect;
    /** Slice picked when the key is released with nothing hovered; -1 for
        none. */
    private final int fallback;
    private final KeyMapping openKey;
    private final WheelSkin skin;

    /**
     * Only updated in render(), so a release before the first frame falls back to fallback.
     */
    private int hovered = -1;
    /**
     * Set on the first commit() call; later calls return at once.
     */
    private boolean committed;

    /**
     * @param onSelect invoked once with the chosen {@code payloadIndex}. The
     *                 caller decides whether to send a packet, mutate state,
     *                 etc. Not invoked if the user picked a locked slice
     *                 (only a fail sound and an action-bar hint are given).
     * @param openKey  the key whose hold-state drives commit-on-release.
     */
    public RadialWheelScreen(Component title, List<RadialOption> options,
                             IntConsumer onSelect, KeyMapping openKey) {
        this(title, options, onSelect, openKey, -1);
    }

    /** Constructor with an explicit fallback slot and the default solid skin. */
    public RadialWheelScreen(Component title, List<RadialOption> options,
                             IntConsumer onSelect, KeyMapping openKey, int fallback) {
        this(title, options, onSelect, openKey, fallback, new SolidWheelSkin());
    }

    /** Full constructor with an explicit look. */
    public RadialWheelScreen(Component title, List<RadialOption> options,
                             IntConsumer onSelect, KeyMapping openKey, int fallback,
                             WheelSkin skin) {
        super(title);
        this.options = options;
        this.onSelect = onSelect;
        this.openKey = openKey;
        this.fallback = fallback;
        this.skin = skin;
    }

    /** Whether the key bound to the mapping is physically held, read from raw
        GLFW state for mouse buttons and keyboard keys; other key types fall
        back to the mapping's {@code isDown()}. An unbound key is never held. */
    public static boolean keyHeld(KeyMapping mapping) {
        InputConstants.Key key = mapping.getKey();
        int keyCode = key.getValue();
        // An unbound key counts as released, so tick() commits on the first tick.
        if (keyCode == InputConstants.UNKNOWN.getValue()) return false;
        Minecraft mc = Minecraft.getInstance();
        // Native GLFW window handle, needed for the raw input queries below.
        long window = mc.getWindow().getWindow();
        if (key.getType() == InputConstants.Type.MOUSE) {
            // Mouse keys are queried by their GLFW button number.
            return GLFW.glfwGetMouseButton(window, keyCode) == GLFW.GLFW_PRESS;
        }
        // Keys that are neither mouse buttons nor key symbols fall back to the mapping's own
        // state.
        if (key.getType() != InputConstants.Type.KEYSYM) return mapping.isDown();
        return InputConstants.isKeyDown(window, keyCode);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Poll: if the open key is no longer down, commit. Releasing the key is
        // the canonical "I've picked" gesture — no separate confirm button.
        if (!openKeyHeld()) {
            // Runs on every tick after release, but committed makes only the first call act.
            commit();
        }
    }

    /** Hold-state of the open key. */
    private boolean openKeyHeld() {
        return keyHeld(openKey);
    }

    @Override
    protected void init() {
        super.init();
        // init() runs again after a resize, so the layout follows the new screen size.
        skin.layout(width, height, options.size());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);

        // Coordinates are relative to screen centre so the skin can treat the
        // centre as (0, 0) without re-centring every vertex.
        hovered = skin.hover(mouseX - width / 2.0, mouseY - height / 2.0);

        // Drawn after super.render(), so the wheel sits on top of whatever the superclass paints.
        skin.draw(g, this.minecraft.font, options, hovered);
    }

    private void commit() {
        if (committed) return;
        committed = true;

        // For example, with nothing hovered and fallback 2, slice 2 is committed; with fallback -1
        // the screen closes without selecting.
        int picked = hovered >= 0 ? hovered : fallback;
        // Also covers an index from the skin that lies beyond the option list.
        if (picked < 0 || picked >= options.size()) {
            onClose();
            return;
        }
        RadialOption opt = options.get(picked);
        if (opt.locked()) {
            softFail(opt);
        } else {
            // Passes the option's payloadIndex, which can differ from its position in the list.
            onSelect.accept(opt.payloadIndex());
        }
        // Reached on both the locked and the selected branch, so the wheel always closes after a
        // commit.
        onClose();
    }

    private void softFail(RadialOption opt) {
        // With no player, a locked pick closes without a sound or a hint.
        if (this.minecraft == null || this.minecraft.player == null) return;
        // Plays the bass note at volume 0.4 and pitch 0.7.
        this.minecraft.player.playSound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.4f, 0.7f);
        Component reason = opt.lockHint() != null
                ? Component.translatable("awakened.wheel.locked_hint", opt.label(), opt.lockHint())
                : Component.translatable("awakened.wheel.locked", opt.label());
        // true sends the message to the action bar rather than the chat.
        this.minecraft.player.displayClientMessage(reason, true);
    }

    @Override
    public void onClose() {
        // Drain the open key's pending clicks so the wheel keybind doesn't
        // reopen on the same hold.
        while (openKey.consumeClick()) { }
        // The drain runs before the superclass closes the screen.
        super.onClose();
    }
}
