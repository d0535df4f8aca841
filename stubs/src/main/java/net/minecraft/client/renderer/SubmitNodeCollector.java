package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Stand-in for net.minecraft.client.renderer.SubmitNodeCollector: takes draw submissions; the stand-in keeps none. */
public interface SubmitNodeCollector {
    default SubmitNodeCollector order(int order) {
        return this;
    }

    /**
     * Each submit method here is an empty default that drops the draw, while the real collector's
     * storage queues submissions for rendering.
     */
    default void submitCustomGeometry(PoseStack ps, RenderType type, CustomGeometryRenderer renderer) {
    }

    default <S> void submitModel(Model<? super S> model, S state, PoseStack ps, RenderType type, int light,
            int overlay, int tint, TextureAtlasSprite sprite, int outlineColor, Object crumbling) {
    }

    default <S> void submitModel(Model<? super S> model, S state, PoseStack ps, RenderType type, int light,
            int overlay, int tint, Object crumbling) {
    }

    default void submitModelPart(ModelPart part, PoseStack ps, RenderType type, int light, int overlay,
            TextureAtlasSprite sprite) {
    }

    default void submitModelPart(ModelPart part, PoseStack ps, RenderType type, int light, int overlay,
            TextureAtlasSprite sprite, int tint, Object crumbling) {
    }

    default void submitBlock(PoseStack ps, BlockState state, int light, int overlay, int outlineColor) {
    }

    default void submitText(PoseStack ps, float x, float y, FormattedCharSequence text, boolean shadow,
            Font.DisplayMode mode, int light, int color, int background, int outlineColor) {
    }

    default void submitNameTag(PoseStack ps, Vec3 attachment, int offset, Component text, boolean seeThrough, int light, double distanceSq,
            CameraRenderState camera) {
    }

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer vc);
    }
}
