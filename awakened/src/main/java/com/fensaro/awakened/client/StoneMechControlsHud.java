/*
 * Supplies the Stone Mech controls panel to the shared ControlsHud base: an id, a settings entry,
 * a title and keycap rows built from the current key bindings on each rows() call. The panel
 * counts as relevant to geokinetic players even when they aren't piloting, but showing() is true
 * only while StoneMechPilot is active.
 */
package com.fensaro.awakened.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

/**
 * The controls panel for piloting the Stone Mech, a box of keycap rows like the other control
 * panels. It shows only while a mech is being piloted.
 */
public final class StoneMechControlsHud extends ControlsHud {

    /**
     * The single shared instance; the private constructor keeps any other from being made.
     */
    public static final StoneMechControlsHud CONTROLS = new StoneMechControlsHud();

    private StoneMechControlsHud() {
    }

    @Override public String hudId() { return "stone_mech_controls"; }
    @Override public HudSettings hudSettings() { return ClientConfig.HUD_STONE_MECH_CONTROLS; }
    /** Relevant for any geokinetic player, or while piloting. */
    @Override public boolean hudRelevant() {
        // The literal comes first in the equals call, so a null power id simply counts as not
        // geokinetic.
        return "geokinetic".equals(ClientPowerState.get().powerId()) || StoneMechPilot.isActive();
    }
    @Override protected boolean showing() { return StoneMechPilot.isActive(); }
    @Override protected Component title() { return Component.translatable("awakened.stone_mech.controls.title"); }

    @Override
    protected List<Row> rows() {
        // Options are read on every call, so rebound keys show their current labels.
        Options o = Minecraft.getInstance().options;
        // The four movement keys are joined with no separator into one keycap label, in forward,
        // left, back, right order.
        Component move = Component.empty().append(o.keyUp.getTranslatedKeyMessage())
                .append(o.keyLeft.getTranslatedKeyMessage()).append(o.keyDown.getTranslatedKeyMessage())
                .append(o.keyRight.getTranslatedKeyMessage());
        // The list order is the display order; the sneak row is labelled exit because a fresh
        // sneak press dismounts in StoneMechPilot.
        return List.of(
                new Row(move, Component.translatable("awakened.stone_mech.controls.move")),
                Row.of(o.keySprint, "awakened.stone_mech.controls.run"),
                Row.of(o.keyJump, "awakened.stone_mech.controls.pound"),
                Row.of(o.keyAttack, "awakened.stone_mech.controls.hammer"),
                Row.of(o.keyUse, "awakened.stone_mech.controls.boulder"),
                Row.of(o.keyTogglePerspective, "awakened.stone_mech.controls.view"),
                Row.of(o.keyShift, "awakened.stone_mech.controls.exit"));
    }
}
