package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Stand-in for NeoForge's RenderPlayerEvent: posted by the host around drawing a player. */
public abstract class RenderPlayerEvent<T> extends Event {
    private final AvatarRenderState renderState;
    private final PoseStack poseStack;
    private final float partialTick;

    protected RenderPlayerEvent(AvatarRenderState renderState, PoseStack poseStack, float partialTick) {
        this.renderState = renderState;
        this.poseStack = poseStack;
        this.partialTick = partialTick;
    }

    public AvatarRenderState getRenderState() { return renderState; }
    public PoseStack getPoseStack() { return poseStack; }
    public float getPartialTick() { return partialTick; }

    public static class Pre<T> extends RenderPlayerEvent<T> implements ICancellableEvent {
        public Pre(AvatarRenderState state, PoseStack poseStack, float partialTick) { super(state, poseStack, partialTick); }
    }

    public static class Post<T> extends RenderPlayerEvent<T> {
        public Post(AvatarRenderState state, PoseStack poseStack, float partialTick) { super(state, poseStack, partialTick); }
    }
}
