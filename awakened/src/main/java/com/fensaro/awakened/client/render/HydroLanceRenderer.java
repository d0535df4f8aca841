/*
 * Draws a thrown lance each frame by first letting the spray shed cubes, then working out an
 * offset and a scale that ease a fresh throw out of the holder's hand, and finally passing the
 * interpolated rotation, drain state and those values to draw. draw queues the spear into
 * WaterFramePass under a pose moved by that offset and turned by yaw and pitch, and adds the trail
 * only while the lance flies free at full size. A stuck lance that has a wall face and some drain
 * length also queues a trickle down that face. Each queue call sits inside its own push and pop of
 * the pose stack.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.hydro.HydroLance;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renders a {@link HydroLance} as water through the {@link WaterFramePass}.
 * <ul>
 *   <li>The spear and, while it flies, its trail, see {@link HydroLanceMesh}</li>
 *   <li>the {@code hydro.lance} cube spray itself lives in {@link HydroLanceSpray}.</li>
 * </ul>
 */
public final class HydroLanceRenderer extends EntityRenderer<HydroLance, HydroLanceRenderState> {

    /**
     * Ticks over which a freshly thrown lance is carried from the held spear's tip onto its real position.
     */
    private static final float BRIDGE_TICKS = 4f;

    /**
     * Drained fraction at which {@link #trickle} reaches its full length; before this the stream grows from nothing.
     */
    private static final float TRICKLE_REACH = 0.4f;
    /**
     * Half-side of the trickle's cubes.
     */
    private static final float TRICKLE_CUBE = 0.055f;

    public HydroLanceRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public HydroLanceRenderState createRenderState() {
        return new HydroLanceRenderState();
    }

    @Override
    protected boolean affectedByCulling(HydroLance entity) {
        // Frustum culling is skipped, so the lance is drawn even when its position lies outside
        // the view.
        return false;
    }

    @Override
    public void extractRenderState(HydroLance entity, HydroLanceRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);

        // Spray sizing uses flightDims, which ignores the first-person bridge scale, so the cubes
        // match the full-size spear.
        HydroLanceSpray.shed(entity, partialTick, flightDims(entity, partialTick));

        state.bridge = bridge(entity, partialTick);
        state.style = entity.style();
        state.seed = entity.getId();
        // Yaw goes through rotLerp so it takes the short way across the wrap at ±180 degrees,
        // while pitch is a plain lerp.
        state.yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        state.pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        state.stuck = entity.isStuck();
        state.drained = entity.drained(partialTick);
        state.bridgeScale = bridgeScale(entity, partialTick);
        state.speed = (float) entity.getDeltaMovement().length();
        state.drainLength = entity.drainLength();
        state.wallFace = entity.wallFace();
    }

    @Override
    public void submit(HydroLanceRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        Vec3 bridge = state.bridge;
        draw(poseStack, state.style, state.seed, state.ageInTicks, state.yaw, state.pitch,
                state.stuck, state.drained, state.lightCoords,
                (float) bridge.x, (float) bridge.y, (float) bridge.z, state.bridgeScale,
                state.speed, state.drainLength, state.wallFace);
    }

    /**
     * The spear's dimensions in flight, handed to the spray to size its cubes.
     */
    private static HydroLanceMesh.Dims flightDims(HydroLance entity, float partialTick) {
        int style = entity.style();
        // Bit 0x10 of style picks the wet palette and size; the scale is fixed at 1 and only the
        // drain shrinks these dims.
        return HydroLanceMesh.Dims.of(HydroLance.charge(style), (style & 0x10) != 0, 1f)
                .drain(entity.drained(partialTick));
    }

    /**
     * The offset that carries the spear from the held weapon's tip onto the thrown one over {@link #BRIDGE_TICKS}, so leaving the hand reads as a throw rather than the spear blinking a body-length in front of you. Zero once the throw has settled, once the lance is stuck, and when its owner isn't a player.
     */
    private static Vec3 bridge(HydroLance entity, float partialTick) {
        float age = entity.flightAge(partialTick);
        // The offset is zero for a stuck lance, for one whose owner is not a Player, and from the
        // fourth tick of flight on.
        if (age >= BRIDGE_TICKS || entity.isStuck() || !(entity.getOwner() instanceof Player owner)) return Vec3.ZERO;
        int style = entity.style();
        float charge = HydroLance.charge(style);
        HydroLanceMesh.Dims dims = HydroLanceMesh.Dims.of(charge, (style & 0x10) != 0, 1f);
        Vec3 held = HydroLanceAnchors.tip(owner, partialTick, charge * 40f, (style & 0x20) != 0, dims.length());
        // The gap from the current position to the held tip shrinks linearly, so at age 1 of the 4
        // bridge ticks it is scaled by 0.75, and at age 3 by 0.25.
        return held.subtract(entity.getPosition(partialTick)).scale(1f - age / BRIDGE_TICKS);
    }

    /**
     * The size the thrown spear begins at in its owner's own first-person view, so it grows out of the held one instead of meeting you at full length.
     */
    private static float bridgeScale(HydroLance entity, float partialTick) {
        float age = entity.flightAge(partialTick);
        if (age >= BRIDGE_TICKS || entity.isStuck()) return 1f;
        // The scale starts below 1 only in the owner's own first-person view; every other viewer
        // sees the spear at full size from the first frame.
        if (!(entity.getOwner() instanceof Player owner) || !HydroHands.ownFirstPerson(owner)) return 1f;
        // The scale rises linearly from HydroLanceFirstPerson.scale() at age 0 to 1 at age 4, so
        // at age 2 it is halfway.
        return Mth.lerp(age / BRIDGE_TICKS, HydroLanceFirstPerson.scale(), 1f);
    }

    private static void draw(PoseStack ps, int style, int seed, float age, float yaw, float pitch,
                             boolean stuck, float drained, int light,
                             float bx, float by, float bz, float bridgeScale,
                             float speed, float drainLength, Direction wallFace) {
        boolean wet = (style & 0x10) != 0;

        HydroLanceMesh.Dims dims = HydroLanceMesh.Dims.of(HydroLance.charge(style), wet, 1f)
                .drain(drained).scaled(bridgeScale);
        // The spear loses alpha as it drains: at drained 0.5 the alpha factor is 1 − 0.4 × 0.5 =
        // 0.8, and when fully drained it is 0.6.
        HydroLanceMesh.Paints paints = HydroLanceMesh.Paints.of(wet, 1f - 0.4f * drained, light);

        // The trail only follows a free-flying lance that has grown to full size.
        boolean flying = !stuck && bridgeScale >= 0.999f;

        // The trickle is handed full alpha here and applies its own fade by drain, and it is
        // queued before, and apart from, the spear's rotated pose.
        if (stuck && wallFace != null && drainLength > 0.05f) {
            trickle(ps, yaw, pitch, drained, drainLength, wallFace, HydroLanceMesh.Paints.of(wet, 1f, light), seed, age);
        }

        ps.pushPose();
        ps.translate(bx, by, bz);
        // The order is translate first, then yaw, then pitch, so the later stuck shift moves along
        // the spear's own pitched axis.
        ps.mulPose(Axis.YP.rotationDegrees(-yaw));
        ps.mulPose(Axis.XP.rotationDegrees(pitch));
        // A landed lance is shifted 0.3 along its own axis.
        if (stuck) ps.translate(0f, 0f, 0.3f);

        // The callback runs whenever WaterFramePass drains its queue, so it captures paints, dims
        // and flags as they are now.
        WaterFramePass.queue(ps, (pose, vc) -> {
            HydroLanceMesh.spear(pose, vc, paints, dims, seed, age);
            if (flying) HydroLanceMesh.trail(pose, vc, paints, dims, seed, age, speed);
        });

        ps.popPose();
    }

    /**
     * The water a stuck lance trickles down the wall face: grows as the drain empties it, fades out near the end, and finishes in a drop cube.
     */
    private static void trickle(PoseStack ps, float yaw, float pitch, float drained, float length,
                                Direction face, HydroLanceMesh.Paints paints, int seed, float time) {
        float grown = Math.min(1f, drained / TRICKLE_REACH);
        // Reach eases out with drain: at drained 0.2, grown is 0.5, so reach = length × (1 − 0.25)
        // = 0.75 × length, and from drained 0.4 on reach equals length.
        float reach = length * (1f - (1f - grown) * (1f - grown));
        // Fade stays at 1 until drained hits 0.6 and then falls linearly to 0 at 1, so drained 0.8
        // gives (0.2)/0.4 = 0.5.
        float fade = drained < 0.6f ? 1f : Math.max(0f, (1f - drained) / 0.4f);
        if (reach < 0.02f || fade <= 0.01f) return;

        // The tip sits 0.3 out of the pivot (see draw), and the stream runs out through it.
        Vec3 tip = Vec3.directionFromRotation(pitch, yaw).scale(0.3f);
        float nx = face.getStepX(), nz = face.getStepZ();

        HydroLanceMesh.Paints p = paints.faded(fade);
        float hs = TRICKLE_CUBE * (1f - 0.4f * drained);
        // The seed keeps different lances from wandering in step.
        float phase = WaterMesh.noise01(seed, 0, 51) * 6.2831855f;

        ps.pushPose();
        // The stream moves out along the face's normal by the cube half-size plus 0.03, so its
        // cubes sit in front of the face and not inside it.
        ps.translate(tip.x + nx * (hs + 0.03), tip.y, tip.z + nz * (hs + 0.03));
        WaterFramePass.queue(ps, (pose, vc) -> {
            WaterMesh.Spine run = new WaterMesh.Spine() {
                @Override
                public Vector3f center(float t) {
                    // The wander is sideways, perpendicular to the face normal in the horizontal
                    // plane, and its amplitude grows with t, so the stream leaves the tip straight
                    // and sways more lower down.
                    float wander = 0.04f * Mth.sin(t * 7f + phase) * t;
                    return new Vector3f(-nz * wander, -reach * t, nx * wander);
                }

                @Override
                public float radius(float t) {
                    // The stream tapers to 70% of its half-size at the bottom.
                    return hs * (1f - 0.3f * t);
                }
            };
            WaterBlocks.chain(pose, vc, p.water(), p.fleck(),
                    WaterBlocks.Chain.along(run, reach, hs * 1.8f).flowing(time * 0.12f).rough(0.01f, 0f).aligned(false)
                            .foamed(0.2f).seeded(seed + 7));
            Vector3f end = run.center(1f);
            // The closing drop sits at the stream's lowest point and is 1.3 times the cube
            // half-size.
            WaterBlocks.cube(pose, vc, p.water(), null, end.x, end.y, end.z, hs * 1.3f);
        });
        ps.popPose();
    }

}
