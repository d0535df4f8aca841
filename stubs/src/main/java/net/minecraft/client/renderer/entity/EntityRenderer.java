package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Stand-in for net.minecraft.client.renderer.entity.EntityRenderer: snapshots an entity into a render state (then the registered render-state modifiers run), then submits it (drawing nothing itself). */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRenderDispatcher entityRenderDispatcher;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        RegisterRenderStateModifiersEvent.modify(this, entity, state);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        Vec3 pos = entity.getPosition(partialTick);
        state.x = pos.x;
        state.y = pos.y;
        state.z = pos.z;
        state.ageInTicks = entity.tickCount + partialTick;
        state.partialTick = partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.isInvisible = entity.isInvisible();
        // Sky light is fixed at 15 here, where Minecraft reads the level's sky light.
        state.lightCoords = LightTexture.pack(getBlockLightLevel(entity, entity.blockPosition()), 15);
        // The name tag, as RenderNameTagEvent.CanRender leaves it.
        double distanceSq = Minecraft.getInstance().gameRenderer.getMainCamera().position().distanceToSqr(entity.position());
        boolean show = shouldShowName(entity, distanceSq);
        RenderNameTagEvent.CanRender event = NeoForge.EVENT_BUS.post(new RenderNameTagEvent.CanRender(entity, entity.getDisplayName()));
        state.nameTag = show ? event.getContent() : null;
    }

    protected boolean affectedByCulling(T entity) {
        return true;
    }

    /**
     * Always 0 here; Minecraft reads the level's block light, or 15 when burning.
     */
    protected int getBlockLightLevel(T entity, BlockPos pos) {
        return 0;
    }

    protected boolean shouldShowName(T entity, double distanceSq) {
        return entity.shouldShowName() || entity.hasCustomName() && entity == entityRenderDispatcher.crosshairPickEntity;
    }

    /** Submits the name tag above the entity, if it has one. */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Placed half a block above the box, with distance 0, unlike Minecraft's name-tag
        // attachment point.
        if (state.nameTag != null) collector.submitNameTag(poseStack, new Vec3(0, state.boundingBoxHeight + 0.5, 0), 0, state.nameTag, false, state.lightCoords, 0, camera);
    }
}
