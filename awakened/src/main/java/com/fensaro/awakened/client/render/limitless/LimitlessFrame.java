/*
 * A new frame is built on every AFTER_TRANSLUCENT_BLOCKS level-render event by register and handed
 * to a drawer. It snapshots the camera, partial tick, game time and buffers, so drawing code can
 * turn world positions into camera space and open FxLayer meshes through begin and end. Nothing is
 * kept between frames.
 */
package com.fensaro.awakened.client.render.limitless;

import com.fensaro.awakened.client.render.FxLayer;
import com.fensaro.awakened.client.render.FxLayers;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The frame the effect is drawn into: camera position and axes, timing and buffers for one
 * rendered frame, with positions expressed relative to the camera.
 */
public final class LimitlessFrame {

    public final Minecraft mc;
    public final ClientLevel level;
    public final Vec3 cam;
    public final Quaternionf orientation;
    public final Vector3f camRight, camUp, camForward;
    public final float partialTick;
    public final long gameTime;
    public final PoseStack poseStack;
    public final MultiBufferSource.BufferSource buffers;

    private LimitlessFrame(Minecraft mc, Vec3 cam, Quaternionf orientation, float partialTick, PoseStack poseStack) {
        this.mc = mc;
        this.level = mc.level;
        this.cam = cam;
        this.orientation = orientation;
        // The camera axes come from rotating the unit axes by the camera rotation, with forward
        // along -Z.
        this.camRight = new Vector3f(1, 0, 0).rotate(orientation);
        this.camUp = new Vector3f(0, 1, 0).rotate(orientation);
        this.camForward = new Vector3f(0, 0, -1).rotate(orientation);
        this.partialTick = partialTick;
        this.gameTime = mc.level.getGameTime();
        this.poseStack = poseStack;
        this.buffers = mc.renderBuffers().bufferSource();
    }

    /** World position to camera relative space. */
    public Vector3f rel(Vec3 world) {
        return new Vector3f((float) (world.x - cam.x), (float) (world.y - cam.y), (float) (world.z - cam.z));
    }

    /** World position pushed {@code along} a direction, in camera relative space. */
    public Vector3f rel(Vec3 world, Vec3 dir, double along) {
        return new Vector3f((float) (world.x + dir.x * along - cam.x),
                (float) (world.y + dir.y * along - cam.y),
                (float) (world.z + dir.z * along - cam.z));
    }

    /** Ticks since {@code startTick}, interpolated across the current partial tick. */
    public float since(long startTick) {
        // With gameTime 105, startTick 100 and partialTick 0.4, this returns 5.4.
        return (gameTime - startTick) + partialTick;
    }

    /** Begin the layer and hand back a vertex emitter bound to the current pose. */
    public LimitlessMesh begin(FxLayer l) {
        // The mesh holds the pose that is on top of the stack at this moment; pair each begin with
        // an end for the same layer once drawing is done.
        return new LimitlessMesh(poseStack.last(), FxLayers.begin(buffers, l));
    }

    public void end(FxLayer l) {
        FxLayers.end(buffers, l);
    }

    /** Subscribe {@code drawer} to after translucent blocks with a fresh frame every frame. */
    public static void register(IEventBus gameBus, Consumer<LimitlessFrame> drawer) {
        gameBus.addListener(RenderLevelStageEvent.AfterTranslucentBlocks.class, e -> fire(e, drawer));
    }

    private static void fire(RenderLevelStageEvent e, Consumer<LimitlessFrame> drawer) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level there is nothing to draw, and the constructor reads mc.level and its
        // game time.
        if (mc.level == null) return;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 cam = e.getLevelRenderState().cameraRenderState.pos;
        // The rotation is copied so the frame keeps it even if the camera's own quaternion changes
        // later.
        Quaternionf orientation = new Quaternionf(e.getLevelRenderState().cameraRenderState.orientation);
        // A new PoseStack is the identity transform; it is used when the event supplies none.
        PoseStack ps = e.getPoseStack() != null ? e.getPoseStack() : new PoseStack();
        drawer.accept(new LimitlessFrame(mc, cam, orientation, pt, ps));
    }
}
