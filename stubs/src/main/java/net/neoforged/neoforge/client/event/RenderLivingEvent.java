package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Stand-in for NeoForge's RenderLivingEvent: posted by the host around drawing a living entity. */
public abstract class RenderLivingEvent<T extends LivingEntity, S extends LivingEntityRenderState, M> extends Event {
    private final S renderState;
    private final PoseStack poseStack;
    private final SubmitNodeCollector submitNodeCollector;
    private final float partialTick;

    protected RenderLivingEvent(S renderState, PoseStack poseStack, SubmitNodeCollector collector, float partialTick) {
        this.renderState = renderState;
        this.poseStack = poseStack;
        this.submitNodeCollector = collector;
        this.partialTick = partialTick;
    }

    public S getRenderState() { return renderState; }
    public PoseStack getPoseStack() { return poseStack; }
    public SubmitNodeCollector getSubmitNodeCollector() { return submitNodeCollector; }
    public float getPartialTick() { return partialTick; }

    public static class Pre<T extends LivingEntity, S extends LivingEntityRenderState, M> extends RenderLivingEvent<T, S, M> implements ICancellableEvent {
        public Pre(S state, PoseStack poseStack, SubmitNodeCollector collector, float partialTick) { super(state, poseStack, collector, partialTick); }
    }

    public static class Post<T extends LivingEntity, S extends LivingEntityRenderState, M> extends RenderLivingEvent<T, S, M> {
        public Post(S state, PoseStack poseStack, SubmitNodeCollector collector, float partialTick) { super(state, poseStack, collector, partialTick); }
    }
}
