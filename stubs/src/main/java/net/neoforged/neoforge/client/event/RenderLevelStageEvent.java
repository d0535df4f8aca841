package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.neoforged.bus.api.Event;
import org.joml.Matrix4f;

/** Stand-in for NeoForge's RenderLevelStageEvent: posted by the host at stages of level rendering. */
public abstract class RenderLevelStageEvent extends Event {
    private final LevelRenderState levelRenderState;
    private final PoseStack poseStack;
    private final Matrix4f modelViewMatrix;

    protected RenderLevelStageEvent(LevelRenderState levelRenderState, PoseStack poseStack, Matrix4f modelViewMatrix) {
        this.levelRenderState = levelRenderState;
        this.poseStack = poseStack;
        this.modelViewMatrix = modelViewMatrix;
    }

    public LevelRenderState getLevelRenderState() { return levelRenderState; }
    public PoseStack getPoseStack() { return poseStack; }
    public Matrix4f getModelViewMatrix() { return modelViewMatrix; }

    public static class AfterEntities extends RenderLevelStageEvent {
        public AfterEntities(LevelRenderState state, PoseStack poseStack, Matrix4f modelView) { super(state, poseStack, modelView); }
    }

    public static class AfterTranslucentBlocks extends RenderLevelStageEvent {
        public AfterTranslucentBlocks(LevelRenderState state, PoseStack poseStack, Matrix4f modelView) { super(state, poseStack, modelView); }
    }

    public static class AfterLevel extends RenderLevelStageEvent {
        public AfterLevel(LevelRenderState state, PoseStack poseStack, Matrix4f modelView) { super(state, poseStack, modelView); }
    }

    public static class AfterWeather extends RenderLevelStageEvent {
        public AfterWeather(LevelRenderState state, PoseStack poseStack, Matrix4f modelView) { super(state, poseStack, modelView); }
    }
}
