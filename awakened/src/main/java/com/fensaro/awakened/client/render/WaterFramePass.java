/*
 * Gathers water drawing from several effects into one pass at the translucent-blocks stage. Each
 * frame, every registered drawer runs for every player in the level. While running, drawers queue
 * surface shapes, which are then built together into a single WATER_TRANSLUCENT batch, and foam,
 * which waits until that batch has ended and is then built into WATER_FOAM. The running flag
 * decides whether foam waits or is built at once, and both lists are emptied by the pass that
 * builds them.
 */
package com.fensaro.awakened.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Shared pass for water drawn in the world: at {@code AFTER_TRANSLUCENT_BLOCKS} it runs every
 * registered {@link Drawer} for each player, builds the queued shapes into
 * {@link ModRenderTypes#WATER_TRANSLUCENT}, and then draws deferred foam in
 * {@link ModRenderTypes#WATER_FOAM} after that batch. Drawers run in registration order.
 */
public final class WaterFramePass {
    private WaterFramePass() {
    }

    /** Called once per player each frame to step and draw or queue water. */
    @FunctionalInterface
    public interface Drawer {
        /**
         * ps is the event's pose stack, shared by every drawer in turn, so a drawer that pushes
         * must pop before returning; cam is the camera position.
         */
        void draw(ClientLevel level, Player player, float pt, PoseStack ps, MultiBufferSource buffers, Vec3 cam);
    }

    /** A queue is cleared once it holds this many shapes, so it can't grow without bound. */
    private static final int QUEUE_CAP = 4096;

    private static final List<Drawer> DRAWERS = new ArrayList<>();
    private static final List<Queued> QUEUE = new ArrayList<>();
    /** Foam handed to {@link #foam} while the pass runs; drawn after the surface batch ends. */
    private static final List<Queued> FOAM = new ArrayList<>();
    /**
     * Guards against adding a second bus listener.
     */
    private static boolean listening;
    /**
     * True only while run is inside its try block; foam reads it to decide whether to defer.
     */
    private static boolean running;

    /**
     * A pose snapshot and the shape to build with it later.
     */
    private record Queued(PoseStack.Pose pose, WaterMesh.Shape shape) {
    }

    /** Adds a drawer and makes sure the pass is listening. Registration order is draw order. */
    public static void register(IEventBus gameBus, Drawer drawer) {
        DRAWERS.add(drawer);
        // Registering the same drawer twice makes it run twice per player.
        install(gameBus);
    }

    /** Starts listening for the render stage. Idempotent. */
    public static void install(IEventBus gameBus) {
        if (listening) return;
        listening = true;
        gameBus.addListener(RenderLevelStageEvent.AfterTranslucentBlocks.class, WaterFramePass::run);
    }

    /** Queues a shape for this frame's surface batch; the pose is copied, so the stack may be
     *  changed afterwards. */
    public static void queue(PoseStack ps, WaterMesh.Shape shape) {
        // At the cap the whole queue is discarded, not only the oldest shape.
        if (QUEUE.size() >= QUEUE_CAP) QUEUE.clear();
        // The copy pins the current transform, so later pushes, pops or rotations on the stack
        // don't move the queued shape.
        QUEUE.add(new Queued(ps.last().copy(), shape));
    }

    /** A foam shape: outside the pass it is built straight into {@code surface}; while the pass
     *  runs it is deferred and drawn in the foam batch after the surface batch ends. */
    public static void foam(PoseStack.Pose pose, VertexConsumer surface, WaterMesh.Shape shape) {
        if (running) {
            // inside the pass: defer until the surface batch has ended
            if (FOAM.size() >= QUEUE_CAP) FOAM.clear();
            FOAM.add(new Queued(pose.copy(), shape));
        } else {
            // Outside the pass there is no foam batch to wait for, so the shape is built at once
            // into the caller's consumer.
            shape.build(pose, surface);
        }
    }

    private static void run(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level, nothing is drawn and pending surface shapes are dropped.
        if (mc.level == null) {
            QUEUE.clear();
            return;
        }
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack ps = event.getPoseStack();
        // Set before the drawers run, so their foam calls defer; the finally block clears it even
        // if a drawer throws.
        running = true;
        try {
            // every drawer runs once per player
            for (Player p : mc.level.players()) {
                // With several players, each drawer runs several times per frame and must filter
                // by player itself, as WaterCubeSpray does.
                for (Drawer drawer : DRAWERS) drawer.draw(mc.level, p, pt, ps, buffers, cam);
            }

            // one surface batch for the frame, built after every drawer had its chance to queue
            if (!QUEUE.isEmpty()) {
                VertexConsumer vc = buffers.getBuffer(ModRenderTypes.WATER_TRANSLUCENT);
                // Shapes are built after all drawers have run, so shapes from every effect land in
                // one batch in queue order.
                for (Queued q : QUEUE) q.shape().build(q.pose(), vc);
                QUEUE.clear();
            }
            // end the surface batch before foam starts, so the foam draws over it
            buffers.endBatch(ModRenderTypes.WATER_TRANSLUCENT);
            // deferred foam in its own batch
            if (!FOAM.isEmpty()) {
                VertexConsumer vc = buffers.getBuffer(ModRenderTypes.WATER_FOAM);
                for (Queued q : FOAM) q.shape().build(q.pose(), vc);
                FOAM.clear();
                // Foam built while shapes were being built from the queue is already in FOAM by
                // now, so it draws in this batch.
                buffers.endBatch(ModRenderTypes.WATER_FOAM);
            }
        } finally {
            running = false;
        }
    }
}
