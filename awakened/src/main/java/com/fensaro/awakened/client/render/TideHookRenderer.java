/*
 * Draws a player's Tide Hook grip on each water frame and throws the coil apart when the grip
 * ends. WaterFramePass calls draw once per player, and draw reads TideHookVisual to decide between
 * the two cases. While the grip holds on a loaded target, drawGrip draws the tendril and the coil,
 * then stores the coil's last shape in that player's Band record in the static BANDS map. Once the
 * grip stops, the record waits BURST_DELAY ticks. It is then removed and handed to burst, which
 * turns the stored shape into flying cubes in a WaterCubePool.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.ClipClock;
import com.fensaro.awakened.content.hydro.HydroPalette;
import com.fensaro.awakened.content.hydro.TideHookVisual;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Lab;
import com.fensaro.awakened.core.Terrain;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The Tide Hook's grip: a water tendril from the caster's hand to a coil of water cubes around the target, and a
 *  spray of cubes thrown off the coil once the grip ends. */
public final class TideHookRenderer {
    private TideHookRenderer() {}

    /** Base size of the band's cubes, scaled by the target's width. */
    private static final Lab.Value WRAP_CUBE = Lab.CLIENT.def("hydro.hook.wrap_cube", 0.18, 0.08, 0.4, 0.01);
    /** How fast the cubes flow along the coil, per tick. */
    private static final Lab.Value WRAP_FLOW = Lab.CLIENT.def("hydro.hook.wrap_flow", 0.04, 0.0, 0.3, 0.01);
    /** Cubes sprayed off the band when the grip ends. */
    private static final Lab.Value BURST = Lab.CLIENT.def("hydro.hook.burst", 18.0, 0.0, 48.0, 1.0);

    /**
     * Per-player clip clock for the grip; a negative age means no clip is running, and drawGrip
     * then treats the tendril as fully thrown.
     */
    private static final ClipClock CLOCK = new ClipClock(AwId.of("hydro_hook_grip"));

    /** Period of the held arm sway, in ticks. */
    private static final float SWAY_TICKS = 24.0F;
    /**
     * Ticks for the tendril to reach full length: reach = (age + 0.4) / 2.5, so it starts at 0.16
     * and hits 1 at age 2.1.
     */
    private static final float THROW_TICKS = 2.5F;
    /** Coil shape, tendril and wrist ring sizes, and the band's wobble. */
    private static final float COIL_TURNS = 2.0F;
    /**
     * The coil spans this fraction of the target's height; a 1.8-tall target gives coilHalf = 1.8
     * * 0.3 * 0.5 = 0.27.
     */
    private static final float COIL_HEIGHT = 0.3F;
    private static final float TENDRIL_RADIUS = 0.18F;
    private static final float WRIST_RADIUS = 0.12F;
    private static final float WRIST_CUBE = 0.07F;
    private static final float WOBBLE_DEG = 3.0F;
    /** The tendril bows against the target's motion, up to a cap. */
    private static final double BOW_PER_SPEED = 0.3;
    private static final double MAX_BOW = 0.8;
    /** Drips falling from the band. */
    private static final int DRIPS = 4;
    /** Ticks after the grip ends before the band bursts. */
    private static final int BURST_DELAY = 2;
    /** Ticks since a band was last seen before its record is dropped. */
    private static final int FORGET_TICKS = 200;
    /** Burst cubes: lifetime, spin and how much of the target's motion they carry. */
    private static final int BURST_LIFE = 26;
    private static final float BURST_SPIN = 20.0F;
    private static final float BURST_CARRY = 0.8F;

    /** Last drawn state of one player's band, kept for the release burst. */
    private static final class Band {
        /**
         * Entity id of the gripped target, looked up again by burst.
         */
        int target;
        Vec3 waist = Vec3.ZERO;
        float coilR, coilHalf, cube, knotA;
        float alpha;
        boolean wet;
        /**
         * -1 while the grip is held; otherwise the game time of the first frame drawn without the
         * grip.
         */
        long ended = -1L;
        /**
         * Game time of the last frame that drew this band, used to prune stale records.
         */
        long seen;
    }

    /** player id → that player's band. */
    private static final Map<Integer, Band> BANDS = new HashMap<>();

    public static void register(IEventBus gameBus) {
        // WaterFramePass calls draw with the level, the player, the partial tick and the camera
        // position.
        WaterFramePass.register(gameBus, TideHookRenderer::draw);
    }

    private static void draw(
            ClientLevel level, Player player, float pt, PoseStack poseStack,
            MultiBufferSource buffers, Vec3 cam) {
        TideHookVisual grip = TideHookVisual.of(player);
        Band band = BANDS.get(player.getId());
        long now = level.getGameTime();
        if (grip.gripping()) {
            Entity target = level.getEntity(grip.target());
            if (target != null) {
                // A record exists only once a loaded target has been drawn; a grip on an unloaded
                // target draws nothing and leaves the record as it was.
                if (band == null) BANDS.put(player.getId(), band = new Band());
                band.ended = -1L;
                band.seen = now;
                drawGrip(poseStack, buffers, cam, player, target, grip.wet(), pt, band);
            }
        } else if (band != null) {
            // Stamp only the first frame without the grip, so the delay counts from the release.
            // If game time falls below the stamp, the burst fires at once instead of waiting.
            if (band.ended < 0L) band.ended = now;
            if (now - band.ended >= BURST_DELAY || now < band.ended) {
                // Removing the record before bursting makes the burst fire only once per release.
                BANDS.remove(player.getId());
                burst(level, player, band);
            }
        }
        // Drop records of bands that have not been seen for a while.
        if (BANDS.size() > 8) BANDS.values().removeIf(b -> now - b.seen > FORGET_TICKS || now < b.seen);
    }

    // --------------------------------------------------------------------------------------------------- the grip

    private static void drawGrip(
            PoseStack poseStack, MultiBufferSource buffers, Vec3 cam,
            Player player, Entity target, boolean wet, float pt, Band band) {
        long t = CLOCK.age(player);
        // With no clip age, 100 ticks pushes reach and gripLift to their settled values.
        float age = t < 0 ? 100F : t + pt;
        float reach = Mth.clamp((age + 0.4F) / THROW_TICKS, 0.0F, 1.0F);
        Vec3 hand = HydroHands.hand(player, pt, gripLift(age), HydroHands.mainArmLeft(player));
        Vec3 feet = target.getPosition(pt);
        float h = target.getBbHeight();
        float fishW = target.getBbWidth();
        // Midpoint of the target's height.
        Vec3 waist = feet.add(0.0, h * 0.5, 0.0);
        float tt = player.tickCount + pt;
        // Stable per player-and-target pair, so tendril, chain and drip noise keep their pattern
        // across frames.
        int seed = player.getId() * 31 + target.getId();
        int light = WaterBlocks.lightAt(player.level(), waist.x, waist.y, waist.z);
        WaterMesh.Paint paint = HydroLook.linePaint(wet, light);
        float alpha = paint.opacity();
        // Width factor 0.7 + 0.5·width, clamped to [0.8, 1.3]: a 0.6-wide target gives 1.0 (cube
        // 0.18), and a 2-wide target is capped at 1.3.
        float cube = WRAP_CUBE.getF() * Mth.clamp(0.7F + 0.5F * fishW, 0.8F, 1.3F);

        // ---- the TETHER ------------------------------------------------------------------------------------
        boolean ownView = HydroHands.ownFirstPerson(player);
        // The coil hugs the target with half a cube plus 0.02 of gap and starts up to 1.9× wider
        // while the tendril is still reaching. For width 0.6 and cube 0.18 this gives 0.41 closed
        // and 0.779 at reach 0.
        float coilR = (fishW * 0.5F + cube * 0.5F + 0.02F) * (1F + 0.9F * (1F - reach));
        Vec3 toHand = new Vec3(hand.x - waist.x, 0.0, hand.z - waist.z);
        // Horizontal angle from the waist toward the hand; it falls back to 0 when the hand is
        // almost straight above or below, where atan2 would be unstable.
        float knotA = toHand.lengthSqr() < 1.0e-4 ? 0F : (float) Mth.atan2(toHand.z, toHand.x);
        Vec3 knot = waist.add(Mth.cos(knotA) * coilR, 0.0, Mth.sin(knotA) * coilR);
        Vector3f from = rel(hand, cam);
        Vector3f to = rel(knot, cam);
        // The tendril bows against the target's motion since last tick, capped at MAX_BOW.
        Vec3 bowDir = target.position().subtract(new Vec3(target.xo, target.yo, target.zo)).scale(-BOW_PER_SPEED);
        if (bowDir.length() > MAX_BOW) bowDir = bowDir.normalize().scale(MAX_BOW);
        WaterTendril.Strain strain = WaterTendril.Strain.taut(
                new Vector3f((float) bowDir.x, (float) bowDir.y, (float) bowDir.z), ownView ? 0.45F : 1.0F);
        WaterMesh.submit(poseStack, buffers, (pose, vc) -> {
            WaterTendril.draw(pose, vc, paint, from, to, TENDRIL_RADIUS, reach, tt, seed, strain);
            // The wrist ring is skipped in the caster's own first-person view.
            if (!ownView) wristWrap(pose, vc, paint, from, to, tt, seed);
        });

        // ---- the BAND: a coil around the target -------------------------------------------------------------
        float coilHalf = h * COIL_HEIGHT * 0.5F;
        // The shape is stored before the reach check, so burst always sees the latest frame.
        band.target = target.getId();
        band.waist = waist;
        band.coilR = coilR;
        band.coilHalf = coilHalf;
        band.cube = cube;
        band.knotA = knotA;
        band.wet = wet;
        band.alpha = alpha;
        // Below reach 0.6 (age about 1.1 ticks) the coil is not drawn, and its zero alpha makes
        // burst skip a release this early.
        if (reach < 0.6F) { band.alpha = 0F; return; }
        // Fades the coil in as reach goes from 0.6 to 1.
        float close = Mth.clamp((reach - 0.6F) / 0.4F, 0.0F, 1.0F);

        poseStack.pushPose();
        // The coil, knot and drips below are placed relative to the waist, translated into
        // camera-relative space.
        poseStack.translate(waist.x - cam.x, waist.y - cam.y, waist.z - cam.z);
        // Slow wobble of the whole band.
        poseStack.mulPose(Axis.XP.rotationDegrees(WOBBLE_DEG * Mth.sin(tt * 0.21F)));
        poseStack.mulPose(Axis.ZP.rotationDegrees(WOBBLE_DEG * Mth.sin(tt * 0.17F + 1.3F)));
        WaterMesh.Paint bandPaint = paint.alpha(alpha * close); // one ramp shared by the helix AND the knot cubes
        WaterMesh.Paint foam = bandPaint.foam(bandPaint.opacity() * 0.5F);
        float half = cube * 0.5F;
        float turns = COIL_TURNS;
        float helixRadius = half; // the band's radius is half a cube
        // The coil's centerline: COIL_TURNS turns starting at the knot, rising across the band's height.
        WaterMesh.Spine helix = new WaterMesh.Spine() {
            @Override public Vector3f center(float u) {
                // Sweeps COIL_TURNS full turns from the knot angle, so u = 0 sits where the
                // tendril ends.
                float a = knotA + u * turns * (float) (Math.PI * 2.0);
                return new Vector3f(
                        Mth.cos(a) * coilR,
                        Mth.lerp(u, -coilHalf, coilHalf),
                        Mth.sin(a) * coilR);
            }

            @Override public float radius(float u) {
                return helixRadius;
            }
        };
        // Horizontal arc length of the coil, ignoring the rise; the chain spaces its cubes 1.05
        // cube sizes apart over this length.
        float helixLen = turns * (float) (Math.PI * 2.0) * coilR;
        // Knot position on the coil, where the tendril ends.
        float kx = Mth.cos(knotA) * coilR;
        float kz = Mth.sin(knotA) * coilR;
        WaterMesh.submit(poseStack, buffers, (pose, vc) -> {
            // A chain of cubes flowing along the helix.
            WaterBlocks.chain(
                    pose,
                    vc,
                    bandPaint,
                    foam,
                    WaterBlocks.Chain.along(helix, helixLen, cube * 1.05F)
                            .flowing(tt * WRAP_FLOW.getF())
                            .rough(0.01F, 12.0F)
                            .foamed(0.25F)
                            .seeded(seed));
            // The knot: a larger cube at the tendril's end, with a smaller one above and below it.
            WaterBlocks.cube(pose, vc, bandPaint, foam, kx, 0.0F, kz, half * 1.5F);
            // The upper and lower knot cubes sit 8% further out, so they stand proud of the coil.
            WaterBlocks.cube(pose, vc, bandPaint, null, kx * 1.08F, coilHalf * 0.8F, kz * 1.08F, half);
            WaterBlocks.cube(pose, vc, bandPaint, null, kx * 1.08F, -coilHalf * 0.8F, kz * 1.08F, half);
            // Drips falling from below the band, each on its own cycle, shrinking as they fall.
            for (int i = 0; i < 4; i++) {
                // Each drip runs on a 10-tick cycle with its own noise offset. It falls 1.4·cyc²
                // below the coil, so it speeds up, and shrinks to half size by the end.
                float cyc = (tt / 10F + WaterMesh.noise01(seed, i, 4)) % 1F;
                // One drip per quarter turn, each shifted by noise within its quarter.
                float a = (float) (Math.PI * 2.0 * (i + WaterMesh.noise01(seed, i, 5)) / 4);
                WaterBlocks.cube(
                        pose,
                        vc,
                        bandPaint,
                        null,
                        Mth.cos(a) * coilR,
                        -coilHalf - half - 1.4F * cyc * cyc,
                        Mth.sin(a) * coilR,
                        half * 0.5F * (1F - 0.5F * cyc));
            }
        });
        poseStack.popPose();
    }

    // ------------------------------------------------------------------------------------------- the active cast

    /** Throws the band's cubes outward once the grip ends, carrying part of the target's motion. */
    private static void burst(ClientLevel level, Player player, Band band) {
        int total = BURST.getI();
        // Nothing is thrown when the count is zero or the coil never became visible.
        if (total <= 0 || band.alpha <= 0F) return;
        // Use the target's current position while it is still loaded, else the last drawn one.
        Entity source = level.getEntity(band.target);
        Vec3 waist = source != null ? source.position().add(0.0, source.getBbHeight() * 0.5, 0.0) : band.waist;
        Vec3 drift = source != null
                ? new Vec3(source.getX() - source.xo, source.getY() - source.yo, source.getZ() - source.zo).scale(BURST_CARRY)
                : Vec3.ZERO;
        // Floor height near the burst point, given to every cube in the pool.
        double ground = Terrain.floorNear(level, waist.x, waist.z, waist.y, 1, 16, true);
        // The pool is keyed by player id, and its look takes colour from the wet flag and alpha
        // from the last drawn coil.
        WaterCubePool pool = WaterCubeSpray.pool(
                level,
                "tidehook" + player.getId(),
                new WaterCubeSpray.Look(HydroPalette.rgb(band.wet), band.alpha, band.alpha * 0.3F));
        RandomSource rnd = level.getRandom();
        // Cubes spread evenly along the coil, each with a random outward throw, spin and size.
        for (int i = 0; i < total; i++) {
            // Midpoints of equal slices along the coil; with 18 cubes the first sits at u = 1/36.
            float u = (i + 0.5F) / total;
            float a = band.knotA + u * COIL_TURNS * (float) (Math.PI * 2.0);
            float out = 0.1F + 0.08F * rnd.nextFloat();
            Vec3 at = waist.add(Mth.cos(a) * band.coilR, Mth.lerp(u, -band.coilHalf, band.coilHalf), Mth.sin(a) * band.coilR);
            // Outward speed 0.1–0.18 along the coil's radial direction, plus 0.06–0.16 upward, on
            // top of the carried drift.
            Vec3 vel = drift.add(Mth.cos(a) * out, 0.06F + 0.1F * rnd.nextFloat(), Mth.sin(a) * out);
            pool.add(
                    level,
                    at,
                    vel,
                    WaterBlocks.yawOutward(a),
                    0.0F,
                    BURST_SPIN * (2.0F * rnd.nextFloat() - 1.0F),
                    band.cube * (0.8F + 0.4F * rnd.nextFloat()),
                    BURST_LIFE,
                    i % 3 == 0,
                    ground);
        }
    }

    // -------------------------------------------------------------------------------------------------- utilities

    /** Arm pitch for the grip: eases from -90° into the held sway over the first 3 ticks. */
    private static float gripLift(float age) {
        // Interpolates from -90 toward the held value at age 3, so there is no jump when liftAt
        // takes over. At age 3 that value is about -4.6: base -85.41, triangle 0.5.
        if (age < 3.0F) return Mth.lerp(age / 3.0F, -90F, liftAt(3.0F));
        return liftAt(age);
    }

    /** Held arm pitch at {@code age}: a slow SWAY_TICKS swing plus a ±2° triangle wobble. */
    private static float liftAt(float age) {
        // The slow swing keeps base within [-86, -82], starting at -86 at age 0.
        float base = -86F + 2F * (1F - Mth.cos(Mth.TWO_PI * age / SWAY_TICKS));
        // Triangle wave between 0 and 1 with a 4-tick period.
        float tri = 1F - Math.abs(age / 2F % 2F - 1F);
        float armX = base + (4F * tri - 2F); // ∈ [base−2, base+2]
        // With armX in [-88, -80], the result lies in [-10, -2].
        return -90F - armX;
    }

    /** A ring around the wrist, set just behind the hand and perpendicular to the tendril. */
    private static void wristWrap(PoseStack.Pose pose, VertexConsumer vc,
            WaterMesh.Paint paint, Vector3f hand, Vector3f to, float tt, int seed) {
        Vector3f dir = new Vector3f(to).sub(hand);
        // Hand and knot nearly coincide, so there is no direction to orient the ring.
        if (dir.lengthSquared() < 1.0e-4F) return;
        dir.normalize();
        // Works on a copy, so the rotation never leaks into the shared pose used by the tendril.
        PoseStack.Pose local = pose.copy();
        // Turns +Y onto the tendril's direction, which makes a ring built around Y perpendicular
        // to the tendril.
        Quaternionf q = new Quaternionf().rotationTo(0F, 1F, 0F, dir.x, dir.y, dir.z);
        // The ring sits 0.16 back from the hand along the tendril, then rotates.
        local.pose().translate(hand.x - dir.x * 0.16F, hand.y - dir.y * 0.16F, hand.z - dir.z * 0.16F).rotate(q);
        // Normals get the same rotation, so lighting matches the turned ring.
        local.normal().rotate(q);
        WaterBlocks.ring(local, vc, paint, null, WRIST_RADIUS, WRIST_CUBE, 0.08400001F, 0.01F, 0F, tt, seed);
    }

    /**
     * Camera-relative position as floats, the space the tendril and ring vertices are built in.
     */
    private static Vector3f rel(Vec3 p, Vec3 cam) {
        return new Vector3f((float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z));
    }
}
