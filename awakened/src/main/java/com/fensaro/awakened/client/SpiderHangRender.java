package com.fensaro.awakened.client;

import com.fensaro.awakened.core.AwId;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Quaternionf;

/**
 * Render-side pose for the hanging and prone-glide states: reads render-state keys and wraps
 * the whole player draw in a pose-stack rotation, popped again after the draw.
 */
public final class SpiderHangRender {

    public static final ContextKey<Boolean> HANG_KEY =
            new ContextKey<>(AwId.of("spider_hang_flip"));

    /**
     * Body yaw (radians) used to orient the flip and glide rotation axes.
     */
    public static final ContextKey<Float> BODY_YAW =
            new ContextKey<>(AwId.of("spider_body_yaw"));

    /**
     * Glide lean angle in radians; defaults to a right angle when absent.
     */
    public static final ContextKey<Float> GLIDE_ANGLE =
            new ContextKey<>(AwId.of("spider_glide_angle"));

    /**
     * Prone glide: the body is tilted by {@link #GLIDE_ANGLE}. Same stamp-and-wrap pattern as
     * {@link #HANG_KEY}.
     */
    public static final ContextKey<Boolean> GLIDE_KEY =
            new ContextKey<>(AwId.of("spider_glide_prone"));

    /** Height of the rotation pivot above the player's feet. */
    private static final float PIVOT_Y = 0.9F;

    /**
     * Cleared at the start of every Pre, so a Post pops only when its own Pre pushed. Each push is
     * matched by exactly one pop.
     */
    private static boolean pushed;

    private SpiderHangRender() {}

    public static void register(IEventBus gameBus) {
        gameBus.addListener(SpiderHangRender::onPre);
        gameBus.addListener(SpiderHangRender::onPost);
    }

    /**
     * Flip the player upside down: a half turn about a horizontal axis through the pivot,
     * oriented by the body yaw.
     */
    private static void applyFlip(PoseStack poseStack, float yaw) {
        poseStack.pushPose();
        poseStack.translate(0.0F, PIVOT_Y, 0.0F);
        // The axis is (-sin yaw, 0, cos yaw). At yaw 0 it is (0, 0, 1), and a π turn about it
        // turns the body upside down around the pivot.
        float leanF = (float) Math.cos(yaw);
        float leanX = (float) Math.sin(yaw);
        poseStack.mulPose(new Quaternionf().rotationAxis(Mth.PI, -leanX, 0.0F, leanF));
        poseStack.translate(0.0F, -PIVOT_Y, 0.0F);
        pushed = true;
    }

    /** How far below {@link #PIVOT_Y} the glide rotation pivot sits. */
    static final float GLIDE_DROP = 0.6F;

    /**
     * Lie the player prone: rotate by {@code angle} about a horizontal axis oriented by the body
     * yaw, with the pivot lowered by {@link #GLIDE_DROP}.
     */
    private static void applyGlide(PoseStack poseStack, float yaw, float angle) {
        poseStack.pushPose();
        // The net effect maps the body's 0.9 point to height 0.3. The body turns about that point
        // and is drawn 0.6 lower.
        poseStack.translate(0.0F, PIVOT_Y - GLIDE_DROP, 0.0F);
        // The glide axis (cos yaw, 0, sin yaw) is perpendicular to the flip axis.
        poseStack.mulPose(new Quaternionf().rotationAxis(angle, (float) Math.cos(yaw), 0.0F, (float) Math.sin(yaw)));
        poseStack.translate(0.0F, -PIVOT_Y, 0.0F);
        pushed = true;
    }

    private static void onPre(RenderPlayerEvent.Pre<?> event) {
        pushed = false;
        AvatarRenderState rs = event.getRenderState();
        // Hang takes precedence when both keys are set. A missing yaw falls back to 0.
        if (Boolean.TRUE.equals(rs.getRenderData(HANG_KEY))) {
            Float yaw = rs.getRenderData(BODY_YAW);
            applyFlip(event.getPoseStack(), yaw == null ? 0.0F : yaw);
        } else if (Boolean.TRUE.equals(rs.getRenderData(GLIDE_KEY))) {
            Float yaw = rs.getRenderData(BODY_YAW);
            Float angle = rs.getRenderData(GLIDE_ANGLE);
            applyGlide(event.getPoseStack(),
                    yaw == null ? 0.0F : yaw,
                    angle == null ? Mth.HALF_PI : angle);
        }
    }

    private static void onPost(RenderPlayerEvent.Post<?> event) {
        if (pushed) {
            event.getPoseStack().popPose();
            pushed = false;
        }
    }
}
