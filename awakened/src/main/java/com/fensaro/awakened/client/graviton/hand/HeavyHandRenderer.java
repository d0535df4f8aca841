package com.fensaro.awakened.client.graviton.hand;

import com.fensaro.awakened.client.render.FxLayer;
import com.fensaro.awakened.client.render.FxLayers;
import com.fensaro.awakened.content.graviton.HeavyHandBodyVisual;
import com.fensaro.awakened.content.graviton.HeavyHandVisual;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Draws each caster's synced {@link HeavyHandVisual} grip and every entity carrying a
 * {@link HeavyHandBodyVisual}, in a dark pass followed by a glow pass. {@link HeavyHandClientLook}
 * does the actual drawing. */
@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class HeavyHandRenderer {

    /** Ticks over which the grip fraction is extrapolated between updates. */
    private static final float HOLD_TICKS = 8.0F;

    private static final HeavyHandClientLook LOOK = new HeavyHandClientLook();
    private static final Map<Integer, Local> LOCALS = new HashMap<>();
    private static ClientLevel memoryLevel;

    private HeavyHandRenderer() {}

    private static final class Local {
        /**
         * MIN_VALUE means no snap count has been seen yet. The first step only records the count,
         * so an existing count does not replay a flick.
         */
        int seenSnaps = Integer.MIN_VALUE;
        /**
         * Far in the past, so no flick is running at first. At t = 0 the snap fraction is (0 +
         * 1000) / 12, about 83, which is not below 1.
         */
        float snapAt = -1000F;
        int snapKind;
        int targetId = -1;
        Vec3 lastB;
        boolean up;
        float f;
    }

    /** Per-frame drawing context. The pose stack is translated by the negated camera position. */
    record Frame(
            Minecraft mc,
            ClientLevel level,
            PoseStack poseStack,
            MultiBufferSource.BufferSource buffers,
            Vec3 cam,
            float t,
            float pt) {

        static final double OWNER_CLEAR = 3.0D;
        /** Distance from the camera below which nearFade is 0. */
        static final double NEAR_CLIP = 0.6D;
        /** Distance past NEAR_CLIP over which nearFade rises to 1. */
        static final double NEAR_FADE = 0.7D;

        PoseStack.Pose pose() {
            return poseStack.last();
        }

        /** 0 within NEAR_CLIP of the camera, rising to 1 by NEAR_CLIP + NEAR_FADE. In the owner's
         * view it is further scaled by a ramp from 0.25 at one block to 1 at three blocks. */
        float nearFade(Vec3 p, boolean ownerView) {
            double d = Math.sqrt(cam.distanceToSqr(p));
            float near = (float) Mth.clamp((d - NEAR_CLIP) / NEAR_FADE, 0.0D, 1.0D);
            // Examples: at d = 1.3 the near term is (1.3 - 0.6) / 0.7 = 1. The owner ramp gives
            // 0.25 at d = 1, 0.625 at d = 2 and 1 at d = 3.
            return ownerView ? near * (float) Mth.clamp(0.25D + 0.75D * (d - 1.0D) / 2.0D, 0.0D, 1.0D) : near;
        }

        /** Scans down from {@code at} for up to {@code blocks} blocks and returns the top of the
         * first collision shape, or the top of the block for a fluid; NaN if nothing is found. */
        double groundBelow(Vec3 at, int blocks) {
            BlockPos.MutableBlockPos p = BlockPos.containing(at.x, at.y, at.z).mutable();
            for (int i = 0; i < blocks; i++) {
                BlockState s = level.getBlockState(p);
                // Blocks that are not air but have neither a collision shape nor fluid are passed
                // over, and the scan continues down.
                if (!s.isAir()) {
                    VoxelShape shape = s.getCollisionShape(level, p);
                    if (!shape.isEmpty()) {
                        // This uses the shape's top, so a half-height shape gives the block's y
                        // plus 0.5.
                        return p.getY() + shape.max(Direction.Axis.Y);
                    }
                    if (!s.getFluidState().isEmpty()) {
                        return p.getY() + 1.0D;
                    }
                }
                p.move(0, -1, 0);
            }
            // Callers must test for NaN; no block or fluid was hit within range.
            return Double.NaN;
        }
    }

    /** One grip to draw this frame. {@code f} is the interpolated grip fraction; {@code snap} is
     * the release flick's progress, -1 while holding. */
    record Grip(
            Player caster,
            Vec3 b,
            @Nullable LivingEntity target,
            float f,
            boolean up,
            boolean holding,
            float snap,
            int snapKind,
            boolean ownerView,
            boolean victimView) {}

    /** One entity showing a heavy hand body visual this frame. */
    record Body(LivingEntity body, Vec3 feet, int phase, float remaining, float age, boolean victimView) {}

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent.AfterTranslucentBlocks event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        draw(mc, event.getPoseStack(), event.getLevelRenderState().cameraRenderState.pos, pt);
    }

    private static void draw(Minecraft mc, PoseStack poseStack, Vec3 cam, float pt) {
        // Per-player state is keyed by entity id, so it is dropped when the level changes.
        if (memoryLevel != mc.level) {
            LOCALS.clear();
            memoryLevel = mc.level;
        }
        // Wrapping at 100000 keeps t small enough for float precision at partial ticks. After a
        // wrap t drops, so the snap fraction goes negative and snapping rejects it.
        float t = (mc.level.getGameTime() % 100000L) + pt;
        List<Grip> grips = new ArrayList<>();
        for (Player p : mc.level.players()) {
            Grip g = step(mc, p, t, pt);
            if (g != null) {
                grips.add(g);
            }
        }

        List<Body> bodies = new ArrayList<>();
        double now = mc.level.getGameTime() + pt;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof LivingEntity le && le.hasData(HeavyHandBodyVisual.TYPE)) {
                HeavyHandBodyVisual bv = HeavyHandBodyVisual.of(le);
                float remaining = bv.remaining(now);
                // Skipped when the phase is 0, when no time remains, or when the entity is dead.
                if (bv.phase() != 0 && remaining > 0F && le.isAlive()) {
                    bodies.add(new Body(le, le.getPosition(pt), bv.phase(), remaining, bv.age(now), isFirstPersonOf(mc, le)));
                }
            }
        }
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        poseStack.pushPose();
        // After this, the passes can take world coordinates directly.
        poseStack.translate(-cam.x, -cam.y, -cam.z);
        Frame frame = new Frame(mc, mc.level, poseStack, buffers, cam, t, pt);
        frame.pose();
        // Each grip and body gets its own drawing before the shared dark and glow passes.
        for (Grip g : grips) {
            LOOK.gripOwn(frame, g);
        }
        for (Body b : bodies) {
            LOOK.bodyOwn(frame, b);
        }
        // Dark pass first, then the glow pass over it.
        VertexConsumer dark = FxLayers.begin(buffers, FxLayer.PAINT);
        pass(frame, grips, bodies, dark, false);
        FxLayers.end(buffers, FxLayer.PAINT);
        VertexConsumer add = FxLayers.begin(buffers, FxLayer.LIGHT);
        pass(frame, grips, bodies, add, true);
        FxLayers.end(buffers, FxLayer.LIGHT);
        poseStack.popPose();
    }

    private static void pass(Frame frame, List<Grip> grips, List<Body> bodies, VertexConsumer vc, boolean glow) {
        for (Grip g : grips) {
            LOOK.grip(frame, g, vc, glow);
        }
        for (Body b : bodies) {
            LOOK.body(frame, b, vc, glow);
        }
    }

    /** Whether the entity is the camera entity and the camera is in first person. */
    private static boolean isFirstPersonOf(Minecraft mc, Entity e) {
        return e == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    /** Advances one caster's state: restarts the release flick when the snap counter changes,
     * extrapolates the grip fraction while holding, and returns null once nothing is held and no
     * flick is running. */
    private static Grip step(Minecraft mc, Player p, float t, float pt) {
        HeavyHandVisual vis = HeavyHandVisual.of(p);
        Local l = LOCALS.get(p.getId());
        if (l == null) {
            // No state is kept for players who are not holding and have never snapped.
            if (!vis.holding() && vis.snaps() == 0) {
                return null;
            }
            l = new Local();
            LOCALS.put(p.getId(), l);
        }
        // A changed counter restarts the flick at the current t and takes the kind from this
        // update.
        if (l.seenSnaps != Integer.MIN_VALUE && vis.snaps() != l.seenSnaps) {
            l.snapAt = t;
            l.snapKind = vis.snapKind();
        }
        l.seenSnaps = vis.snaps();

        // A released hand keeps drawing for twelve ticks while the flick plays out.
        float snap = (t - l.snapAt) / 12F;
        boolean snapping = snap >= 0 && snap < 1 && !vis.holding();
        if (!vis.holding() && !snapping) {
            return null;
        }

        // Null when the synced id is not a loaded living entity; the stored anchor then stands in.
        LivingEntity target = mc.level.getEntity(vis.target()) instanceof LivingEntity le ? le : null;
        if (vis.holding()) {
            l.targetId = vis.target();
            l.up = vis.up();
            // Example: a synced fraction of 0.5 at pt 0.4 gives 0.5 + 0.4 / 8 = 0.55, capped at 1.
            l.f = Math.min(1F, vis.gripFraction() + pt / HOLD_TICKS);
        }

        // Anchor at the target's mid-height; keep the last anchor once the target is gone.
        Vec3 b = target != null ? target.getPosition(pt).add(0, target.getBbHeight() * 0.5, 0) : l.lastB;
        // Null only when no target has ever been found for this caster, so there is no anchor to
        // draw from.
        if (b == null) {
            return null;
        }
        l.lastB = b;

        // The snap value is -1 while holding and the flick progress from 0 to 1 afterwards.
        return new Grip(p, b, target, l.f, l.up, vis.holding(),
                vis.holding() ? -1F : snap, l.snapKind, isFirstPersonOf(mc, p),
                target != null && isFirstPersonOf(mc, target));
    }
}
