/*
 * Draws a number above living entities that carry a Ruin mark, from a RenderLivingEvent.Post
 * listener that register adds. On each render the listener looks up the entity's Look. text, scale
 * and alpha then give the string, its size and its opacity, and the number is submitted as a
 * camera-facing billboard to the event's node collector.
 */
package com.fensaro.awakened.client.ruin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

/**
 * The Ruin stack counter: a number drawn above a marked entity. It shows the stack count (or the
 * rounded level when there are no stacks), pops in size on {@link RuinLook.Look#pop()}, fades with
 * distance between {@code COUNTER_NEAR} and {@code COUNTER_FAR}, and dims over the last
 * {@code COUNTER_DIM_TICKS} before the mark expires.
 */
public final class RuinCounter {

    private RuinCounter() { }

    // ------------------------------------------------------------------------------------------------
    // METRICS
    // ------------------------------------------------------------------------------------------------

    /** Base text scale in world units, multiplied by {@code COUNTER_SCALE}. */
    private static final float TAG_SCALE = 0.025F;

    /** Height above the entity's bounding box. */
    private static final float ABOVE_HEAD = 0.5F;

    /** Extra height when the entity shows a name tag. */
    private static final float ABOVE_NAME_TAG = 0.28F;

    /** Packed full-bright light. */
    private static final int FULL_BRIGHT = 0x00F000F0;

    // Warm near-white text colour.
    private static final int COLOR = 0x00EDEAE4;

    // ------------------------------------------------------------------------------------------------
    // EVENT
    // ------------------------------------------------------------------------------------------------

    public static void register(final IEventBus gameBus) {
        gameBus.addListener(RuinCounter::onRenderLiving);
    }

    private static void onRenderLiving(final RenderLivingEvent.Post<?, ?, ?> event) {
        final LivingEntityRenderState state = event.getRenderState();
        // Nothing is drawn for invisible entities, entities without a look, looks whose mine() is
        // false, or crumbling looks.
        if (state.isInvisible) return;
        final RuinLook.Look look = state.getRenderData(RuinDecayLayer.LOOK);
        if (look == null || !look.mine() || look.crumbling()) return;

        final Minecraft mc = Minecraft.getInstance();
        final double dist = mc.gameRenderer.getMainCamera().position().distanceTo(new Vec3(state.x, state.y, state.z));
        final float alpha = alpha(look, dist);
        // Counters that are nearly transparent are skipped.
        if (alpha <= 0.02F) return;

        final String text = text(look);
        final float scale = scale(look);
        // Players and entities showing a name carry a name tag; sit above it.
        final boolean tag = state.entityType == EntityType.PLAYER || state.nameTag != null;
        final PoseStack ps = event.getPoseStack();
        ps.pushPose();
        ps.translate(0f, state.boundingBoxHeight + ABOVE_HEAD
            + (tag ? ABOVE_NAME_TAG : 0f), 0f);
        // The pose is turned to the camera orientation, and the negative Y scale flips the font's
        // downward Y so the text reads upright.
        ps.mulPose(mc.gameRenderer.getMainCamera().rotation());
        ps.scale(scale, -scale, scale); // camera-facing billboard, +Y up.
        // Centred horizontally.
        final float x = -mc.font.width(text) / 2f;
        // The text is drawn with a shadow, full-bright light, and the alpha folded into the
        // colour's top byte.
        event.getSubmitNodeCollector().submitText(ps, x, 0f, FormattedCharSequence.forward(text, Style.EMPTY),
            true, Font.DisplayMode.NORMAL, FULL_BRIGHT, argb(alpha), 0, 0);
        ps.popPose();
    }

    // ------------------------------------------------------------------------------------------------
    // WORDS
    // ------------------------------------------------------------------------------------------------

    private static String text(final RuinLook.Look look) {
        if (look.stacks() > 0) return Integer.toString(look.stacks());
        // Without stacks, show the rounded level, at least 1.
        return Integer.toString(Math.max(1, Math.round(look.level())));
    }

    /** Base scale, enlarged briefly by the stack pop. */
    private static float scale(final RuinLook.Look look) {
        // The pop is smoothed and adds up to 35% size, so smooth(pop) = 1 gives 1.35 times the
        // base scale.
        return TAG_SCALE * RuinLook.COUNTER_SCALE.getF() * (1f + 0.35f * RuinLook.smooth(look.pop()));
    }

    // ------------------------------------------------------------------------------------------------
    // DISTANCE & EXPIRY
    // ------------------------------------------------------------------------------------------------

    private static float alpha(final RuinLook.Look look, final double distance) {
        final float near = RuinLook.COUNTER_NEAR.getF();
        // far is kept at least 1 beyond near, so the divisor is never below 1. The counter is
        // fully visible up to near and gone at far; with near 8 and far 24, a distance of 16 gives
        // 0.5.
        final float far = Math.max(near + 1f, RuinLook.COUNTER_FAR.getF());
        final float byDistance = 1f - Mth.clamp(((float) distance - near) / (far - near), 0f, 1f);
        // Stacked marks dim before expiring; stackless marks scale with their level.
        final float byLevel = look.stacks() > 0
            ? expiring(look.left()) : Mth.clamp(look.level() / 1.5F, 0f, 1f);
        return byDistance * byLevel;
    }

    private static float expiring(final float left) {
        final int window = RuinLook.COUNTER_DIM_TICKS.getI();
        // The counter stays at full brightness until left drops below the window, then runs from 1
        // at the window edge to COUNTER_DIM at 0 left. With window 40 and left 10 it is
        // COUNTER_DIM plus a quarter of the way to 1.
        if (window <= 0 || left >= window) return 1f;
        return Mth.lerp(Mth.clamp(left / window, 0f, 1f), RuinLook.COUNTER_DIM.getF(), 1f);
    }

    /** {@link #COLOR} with the alpha folded into the top byte. */
    private static int argb(final float alpha) {
        // COLOR has a zero top byte, so OR-ing in the alpha byte forms ARGB.
        return (Math.round(Mth.clamp(alpha, 0f, 1f) * 255f) << 24) | COLOR;
    }
}
