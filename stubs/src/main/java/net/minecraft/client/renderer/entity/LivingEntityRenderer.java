package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;

/** Stand-in for net.minecraft.client.renderer.entity.LivingEntityRenderer: poses its model from the state, then runs its layers. */
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<?, ?>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
    }

    /** Takes any layer: callers holding a wildcard-typed renderer add layers built from that same renderer. */
    public final boolean addLayer(RenderLayer<?, ?> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        state.yRot = Mth.wrapDegrees(Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - state.bodyRot);
        state.xRot = entity.getViewXRot(partialTick);
        state.walkAnimationPos = entity.walkAnimation.position(partialTick);
        state.walkAnimationSpeed = entity.walkAnimation.speed(partialTick);
        state.scale = entity.getScale();
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTick : 0;
        state.hasRedOverlay = entity.hurtTime > 0;
        state.pose = entity.getPose();
    }

    protected void setupRotations(S state, PoseStack poseStack, float bodyRot, float scale) {
        // Only turns by body yaw here; Minecraft also tips dying entities over and turns sleeping
        // ones.
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180f - bodyRot)));
    }

    protected void scale(S state, PoseStack poseStack) {
    }

    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.scale(state.scale, state.scale, state.scale);
        setupRotations(state, poseStack, state.bodyRot, state.scale);
        poseStack.scale(-1f, -1f, 1f);
        scale(state, poseStack);
        poseStack.translate(0f, -1.501f, 0f);
        // The model itself is never submitted here, unlike Minecraft, which submits it with its
        // texture; only layers and the name tag go out.
        model.setupAnim(state);
        for (RenderLayer<?, ?> layer : layers) {
            @SuppressWarnings("unchecked")
            RenderLayer<S, M> own = (RenderLayer<S, M>) layer;
            own.submit(poseStack, collector, state.lightCoords, state, state.yRot, state.xRot);
        }
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }
}
