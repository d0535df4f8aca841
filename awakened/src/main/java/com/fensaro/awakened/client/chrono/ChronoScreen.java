/*
 * Drives the full-screen photograph look while time is stopped. tick runs once per client tick and
 * picks a target strength. The inputs are the governing field's age, any ending effect, the
 * ending's photograph check and the frozen state. tick also requests the post-effect slot only at
 * full strength. Overlay then interpolates prevPhoto to photo each frame. It draws the vignette,
 * and draws the flat wash only when the post effect is not active. wash and vignette are public
 * and take their strength as an argument.
 */
package com.fensaro.awakened.client.chrono;

import com.fensaro.awakened.client.chrono.ending.FilmBurnEnding;
import com.fensaro.awakened.client.chrono.ending.StopMoment;
import com.fensaro.awakened.client.render.PostEffectSlot;
import com.fensaro.awakened.core.Lab;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** Full-screen photograph look during a time stop: the wash and the vignette. */
public final class ChronoScreen {
    /** Warm parchment tone for the wash. */
    public static final int WASH = 0xC9A46A;
    static final Lab.Value WASH_ALPHA = Lab.CLIENT.def("chrono.screen.wash", 0.30, 0.0, 1.0, 0.01);
    public static final Lab.Value VIGNETTE = Lab.CLIENT.def("chrono.screen.vignette", 0.75, 0.0, 1.0, 0.01);
    private static final Identifier VIGNETTE_TEXTURE =
            Identifier.withDefaultNamespace("textures/misc/vignette.png");
    private static final PostEffectSlot PHOTOGRAPH = new PostEffectSlot("chrono_photograph", "Chronokinetic photograph");
    /**
     * Strength of the look, 0 to 1, for this tick and the previous one. tick writes both and
     * Overlay reads them.
     */
    private static float photo;
    private static float prevPhoto;

    private ChronoScreen() {}

    static void tick(final Minecraft mc) {
        // The old value is saved before recomputing so render can interpolate across the tick.
        prevPhoto = photo;
        final ChronoFxClient.Effect field = ChronoView.governing();
        final ChronoFxClient.Effect ending = ChronoView.ending();
        if (field != null) {
            photo = ChronoTimeStop.photo(field.age(0F), ChronoView.noNegative());
        } else if (ending != null) {
            photo = 1F;
        } else {
            photo = 0F;
        }
        // An ending that fails FilmBurnEnding.photograph drops the look to 0, even while a field
        // governs.
        if (ending != null && !FilmBurnEnding.photograph(StopMoment.of(ending, 0F))) {
            photo = 0F;
        }
        // Frozen is checked last, so it forces full strength over every earlier case.
        if (ChronoView.frozen()) {
            photo = 1F;
        }
        if (photo <= 0F) {
            prevPhoto = 0F;
        }
        // The post effect is requested only at exactly 1. Lower values rely on the flat wash in
        // the overlay.
        PHOTOGRAPH.want(photo >= 1F);
    }

    static void clear() {
        photo = 0F;
        prevPhoto = 0F;
        PHOTOGRAPH.clear();
    }

    public static final class Overlay implements GuiLayer {
        @Override
        public void render(final GuiGraphics g, final DeltaTracker deltaTracker) {
            final Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.options.hideGui) {
                return;
            }
            final float partialTick = ChronoFxClient.partialTick();
            // When photo is 0 the amount is 0 outright, with no interpolation, so switching off is
            // an immediate cut rather than a fade.
            final float amount = photo <= 0F ? 0F : Mth.lerp(partialTick, prevPhoto, photo);
            if (amount > 0F) {
                // The wash is skipped while the post effect slot is active, so only one of the two
                // tints is drawn.
                if (!PHOTOGRAPH.active()) {
                    wash(g, amount * WASH_ALPHA.getF());
                }
                vignette(g, amount * VIGNETTE.getF());
            }
        }
    }

    public static void wash(final GuiGraphics g, final float alpha) {
        // The alpha is converted to a byte. At 0 the fill is skipped.
        final int a = Mth.clamp(Math.round(alpha * 255F), 0, 255);
        if (a > 0) {
            g.fill(0, 0, g.guiWidth(), g.guiHeight(), a << 24 | WASH);
        }
    }

    /** Tinted darkening at the screen borders. */
    public static void vignette(final GuiGraphics g, final float strength) {
        final int w = g.guiWidth();
        final int h = g.guiHeight();
        final float s = Mth.clamp(strength, 0F, 1F);
        // The vignette pipeline's blend leaves dst × (1 - src colour), so brighter texels darken
        // the screen more and a strength of 0 changes nothing.
        // Blue is scaled fully and red least, so blue is darkened most and the border turns warm.
        g.blit(RenderPipelines.VIGNETTE, VIGNETTE_TEXTURE, 0, 0, 0F, 0F, w, h, w, h,
                ARGB.colorFromFloat(1F, s * 0.80F, s * 0.92F, s));
    }

}
