/*
 * Shows the possessed charge mount's jump charge as a 182×5 bar, both as a GUI layer and as a
 * movable HUD entry with its own settings and layout box. render draws only when there is a
 * player, the GUI is not hidden, possession is active, the HUD is visible and the piloted mob is a
 * charge mount. The editor preview draws the same bar empty.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.content.summoning.PossessMotion;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.client.gui.GuiLayer;

/**
 * Jump-charge meter while possessing a charge mount: a thin progress bar filled
 * by the mount's current jump charge (PossessMotion.jumpCharge).
 */
public final class PossessJumpBarHud implements GuiLayer, FreeHud {

    private static final int WIDTH = 182;
    private static final int HEIGHT = 5;

    // frame, track and fill colours (ARGB)
    private static final int FRAME = 0x66000000;
    private static final int TRACK = 0xC0101418;
    private static final int FILL = 0xFF54D060;

    public static final PossessJumpBarHud BAR = new PossessJumpBarHud();

    private PossessJumpBarHud() {
    }

    /** The HUD id. */
    @Override
    public String hudId() {
        return "possess_jump";
    }

    @Override
    public HudSettings hudSettings() {
        return ClientConfig.HUD_POSSESS_JUMP;
    }

    @Override
    public int hudWidth() {
        return WIDTH;
    }

    @Override
    public int hudHeight() {
        return HEIGHT;
    }

    @Override
    public HudPlacement.Box defaultBox(int screenW, int screenH, int w, int h) {
        // The default box is centred horizontally, 32 pixels above the bottom edge: on a 480-wide
        // screen with w = 182 it starts at x = 149.
        return new HudPlacement.Box((screenW - w) / 2, screenH - 32 - h, w, h);
    }

    @Override
    public boolean hudRelevant() {
        // The entry counts as relevant only while the client's power id is "summoning".
        return "summoning".equals(ClientPowerState.get().powerId());
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui || !PossessCamera.isActive() || !hudVisible()) return;
        // the bar is shown only for a charge mount
        if (!(PossessCamera.piloted() instanceof Mob mount) || !PossessMotion.isChargeMount(mount)) return;

        draw(g, layout(g.guiWidth(), g.guiHeight()), PossessMotion.jumpCharge(mount));
    }

    @Override
    public void drawPreview(GuiGraphics g, HudPlacement.Box box) {
        // A charge of 0 draws only the frame and the track.
        draw(g, box, 0);
    }

    private static void draw(GuiGraphics g, HudPlacement.Box box, double charge) {
        int x = box.x();
        int y = box.y();
        // The frame is one pixel larger than the box on every side, so it shows as a border around
        // the track.
        g.fill(x - 1, y - 1, box.right() + 1, box.bottom() + 1, FRAME);
        g.fill(x, y, box.right(), box.bottom(), TRACK);
        // The charge is clamped to 0..1 before scaling: a width of 182 with charge 0.5 fills 91
        // pixels, and a charge below 0 fills nothing, so the fill is skipped.
        int fill = (int) (box.width() * Math.max(0.0, Math.min(1.0, charge)));
        if (fill > 0) g.fill(x, y, x + fill, box.bottom(), FILL);
    }

}
