package com.fensaro.awakened.client.graviton.move;

import com.fensaro.awakened.client.render.FxLayer;
import com.fensaro.awakened.client.render.FxLayers;
import com.fensaro.awakened.core.AimUtil;
import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * The aim preview: a faint ground ring under wherever Weightless would hold you, shown while its key is
 * held. When no spot is found, a message says so instead.
 */
@EventBusSubscriber(modid = "awakened", value = Dist.CLIENT)
public final class WeightlessAimRing {
    /** Segments around the circle. */
    private static final int SEGMENTS = 64;

    /** Half-width of the ring band, blocks. */
    private static final float BAND = 0.09F;

    /** Width of the dark edge on each side of the band, blocks. */
    private static final float EDGE = 0.03F;

    /** Height above the ground surface the ring is drawn at. */
    private static final float LIFT = 0.03F;

    /** Opacity of the bright band. */
    private static final float PALE_ALPHA = 0.40F;

    /** Opacity of the faint fill inside the ring. */
    private static final float FILL_ALPHA = 0.07F;

    /** Opacity of the dark edges. */
    private static final float DARK_ALPHA = 0.35F;

    /** Debug switch that shows the preview without the key held. */
    private static final Lab.Value FORCE_PREVIEW =
            Lab.CLIENT.def("graviton.move.force_preview", 0, 0, 1, 1);

    /** Ticks between repeats of the no-spot message while the key stays held. */
    private static final int NO_SPOT_REPEAT = 30;

    /** Search reach for the Weightless target, blocks. */
    private static final double WEIGHTLESS_REACH = 24.0;

    /** The position the ring stands on, or null when nothing should be shown. */
    private static Vec3 previewAt;

    /**
     * Consecutive ticks the Weightless key has been held; it is reset to 0 whenever the key is
     * released.
     */
    private static int weightlessHeld;

    /**
     * Ticks left before the no-spot message may show again.
     */
    private static int noSpotCooldown;

    private WeightlessAimRing() {}

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        var player = mc.player;
        // Cleared every tick, so the preview is drawn only on ticks that found a spot.
        previewAt = null;
        if (player == null || mc.level == null) {
            weightlessHeld = 0;
            return;
        }
        tickPreview(mc, player);
    }

    /** Shows the preview once the key has been held for a few ticks. */
    private static void tickPreview(Minecraft mc, LocalPlayer player) {
        if (noSpotCooldown > 0) noSpotCooldown--;
        // The debug value ranges over 0..1 in steps of 1, so 0.5 splits it into off and on.
        if (!OwnAbilityKey.held("weightless") && FORCE_PREVIEW.get() < 0.5) {
            weightlessHeld = 0;
            return;
        }
        // Nothing shows until the sixth held tick, so a short tap never brings up the ring or the
        // message.
        if (++weightlessHeld < 6) return;
        previewAt = weightlessAim(mc.level, player);
        // The message repeats at most every NO_SPOT_REPEAT ticks while no spot is found.
        if (previewAt == null && noSpotCooldown == 0) {
            // true puts the text on the action bar instead of the chat.
            player.displayClientMessage(Component.translatable("awakened.graviton.no_spot"), true);
            noSpotCooldown = NO_SPOT_REPEAT;
        }
    }

    /**
     * Where Weightless would hold you: an aimed living entity (not the player, not an armor stand), else
     * the block the crosshair hits, else the first solid block below where the ray ended.
     */
    private static Vec3 weightlessAim(ClientLevel level, LocalPlayer player) {
        var foe = AimUtil.aimedLivingSoft(
                player, level, WEIGHTLESS_REACH, 0, e -> e != player && !(e instanceof ArmorStand));
        if (foe != null) return foe.position();
        var hit = player.pick(WEIGHTLESS_REACH, 1F, false);
        var pos = hit.getLocation();
        // On a block hit, the exact hit point is used.
        if (hit.getType() == HitResult.Type.BLOCK) return pos;
        // On a miss, the scan starts in the block where the ray ended and checks it plus the five
        // below.
        var m = BlockPos.containing(pos).mutable();
        for (int i = 0; i < 6; i++) {
            if (!level.getBlockState(m).getCollisionShape(level, m).isEmpty()) {
                // keep the ray's XZ, stand on top of the block found
                return new Vec3(pos.x, m.getY() + 1.0, pos.z);
            }
            m.move(0, -1, 0);
        }
        // No preview, which triggers the no-spot message.
        return null;
    }

    @SubscribeEvent
    static void onRender(RenderLevelStageEvent.AfterTranslucentBlocks event) {
        draw(event.getPoseStack(), event.getLevelRenderState().cameraRenderState.pos);
    }

    private static void draw(PoseStack poseStack, Vec3 cam) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || previewAt == null) return;
        var buffers = mc.renderBuffers().bufferSource();
        poseStack.pushPose();
        // Ring vertices are in world coordinates, so the pose is shifted by the camera position.
        poseStack.translate(-cam.x, -cam.y, -cam.z);
        var pose = poseStack.last();
        var vc = FxLayers.begin(buffers, FxLayer.PAINT);
        // Radius 5 blocks, solid band with the inner fill.
        ring(pose, vc, mc.level, previewAt, 5.0F, 0xFFE2C4, false, true);
        FxLayers.end(buffers, FxLayer.PAINT);
        poseStack.popPose();
    }

    /**
     * A ring following the ground: a bright band with dark edges on both sides, optionally dashed, and
     * optionally a faint fill fan from the centre.
     */
    private static void ring(
            PoseStack.Pose pose,
            VertexConsumer vc,
            ClientLevel level,
            Vec3 c,
            float r,
            int rgb,
            boolean dashed,
            boolean fill) {
        // shared per-angle samples so inner and outer corners sit on the same heights
        float[] ys = new float[SEGMENTS + 1];
        // There are SEGMENTS + 1 samples: the last repeats angle 2π, so segment i can always read
        // i + 1 and the ring closes without wrapping.
        float[] cs = new float[SEGMENTS + 1],
                sn = new float[SEGMENTS + 1];
        for (int i = 0; i <= SEGMENTS; i++) {
            float a = (float) (Math.PI * 2 * i / SEGMENTS);
            cs[i] = Mth.cos(a);
            sn[i] = Mth.sin(a);
            // Each sample takes its own ground height, so the ring drapes over uneven terrain.
            ys[i] = groundY(level, c.x + cs[i] * r, c.z + sn[i] * r, c.y) + LIFT;
        }
        float cy = groundY(level, c.x, c.z, c.y) + LIFT;
        int dark = argb(DARK_ALPHA, 0x1E1512);
        int pale = argb(PALE_ALPHA, rgb);
        for (int i = 0; i < SEGMENTS; i++) {
            if (fill) {
                // Fill triangles fan from the centre out to the inner edge of the band.
                int f = argb(FILL_ALPHA, rgb);
                vertex(pose, vc, c.x, cy, c.z, f);
                vertex(pose, vc, c.x + cs[i] * (r - BAND), ys[i], c.z + sn[i] * (r - BAND), f);
                vertex(pose, vc, c.x + cs[i + 1] * (r - BAND), ys[i + 1], c.z + sn[i + 1] * (r - BAND), f);
            }
            // A dashed ring draws only even segments, 32 of 64. The fill is drawn for every
            // segment.
            if (dashed && i % 2 == 1) continue;
            // At r = 5, the inner edge spans 4.88..4.91, the band 4.91..5.09 and the outer edge
            // 5.09..5.12.
            band(pose, vc, c, cs, sn, ys, i, r - BAND - EDGE, r - BAND, dark); // inner dark edge
            band(pose, vc, c, cs, sn, ys, i, r - BAND, r + BAND, pale); // the band itself
            band(pose, vc, c, cs, sn, ys, i, r + BAND, r + BAND + EDGE, dark); // outer dark edge
        }
    }

    /** One annular sector between radii r0 and r1 from sample i to i + 1, as two triangles. */
    private static void band(
            PoseStack.Pose pose,
            VertexConsumer vc,
            Vec3 c,
            float[] cs,
            float[] sn,
            float[] ys,
            int i,
            float r0,
            float r1,
            int color) {
        int j = i + 1;
        double ax = c.x + cs[i] * r0;
        double az = c.z + sn[i] * r0; // i inner
        double bx = c.x + cs[i] * r1;
        double bz = c.z + sn[i] * r1; // i outer
        double cx = c.x + cs[j] * r1;
        double cz = c.z + sn[j] * r1; // j outer
        double dx = c.x + cs[j] * r0;
        double dz = c.z + sn[j] * r0; // j inner
        // Two triangles share the diagonal from a to c, and the heights come from the two angle
        // samples.
        vertex(pose, vc, ax, ys[i], az, color);
        vertex(pose, vc, bx, ys[i], bz, color);
        vertex(pose, vc, cx, ys[j], cz, color);
        vertex(pose, vc, ax, ys[i], az, color);
        vertex(pose, vc, cx, ys[j], cz, color);
        vertex(pose, vc, dx, ys[j], dz, color);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, double x, double y, double z, int color) {
        vc.addVertex(pose, (float) x, (float) y, (float) z).setColor(color);
    }

    private static int argb(float alpha, int rgb) {
        // Example: alpha 0.40 gives 102 in the top byte over the low 24 colour bits.
        return Mth.clamp(Math.round(alpha * 255F), 0, 255) << 24 | (rgb & 0xFFFFFF);
    }

    /**
     * Walks down from two blocks above {@code nearY} to the first block with a collision shape and
     * returns the top of that shape; falls back to {@code nearY} when none is found within six blocks.
     */
    private static float groundY(ClientLevel level, double x, double z, double nearY) {
        // Starting two blocks up finds ground that rises above nearY. The scan covers nearY + 2
        // down to nearY - 3.
        var m = BlockPos.containing(x, nearY + 2.0, z).mutable();
        for (int i = 0; i < 6; i++) {
            var state = level.getBlockState(m);
            if (!state.isAir()) {
                var shape = state.getCollisionShape(level, m);
                // Uses the top of the collision shape, so a bottom slab at y gives y + 0.5.
                if (!shape.isEmpty()) return (float) (m.getY() + shape.max(Direction.Axis.Y));
            }
            m.move(0, -1, 0);
        }
        // With no ground found, the ring stays at the centre's height.
        return (float) nearY;
    }
}
