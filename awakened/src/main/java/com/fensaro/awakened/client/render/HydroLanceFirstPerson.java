/*
 * Draws the local player's main-hand view while a hydro lance charges. On each main-hand render
 * event, `hold` turns the tunable values and the charge age into a grip point, a unit pointing
 * direction and a roll. The vanilla hand is then cancelled and `drawArm` and `drawLance` redraw
 * the player's arm and the water mesh from that hold. Three static fields share state between
 * frames: the last hold, the world time it was drawn and the release start time. Together they let
 * a six-tick thrust-and-drop of the arm run after the charge age turns negative. `worldTip` maps
 * the same hold into world space through the player's view basis. `register` must run for any of
 * this to be hooked.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.client.AwakenedAnimations;
import com.fensaro.awakened.core.AwId;
import com.fensaro.awakened.core.Lab;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * First-person hydro lance: draws the charging lance and the arm holding it,
 * then a short thrust of the arm after release.
 */
public final class HydroLanceFirstPerson {
    private HydroLanceFirstPerson() {}

    /**
     * Hand-space grip offset for the right arm; `hold` negates X for the left arm, while Y and Z
     * are shared by both arms.
     */
    private static final Lab.Value X = Lab.CLIENT.def("hydro.lance.fp_x", 0.85, -1.0, 1.0, 0.01);
    private static final Lab.Value Y = Lab.CLIENT.def("hydro.lance.fp_y", 0.28, -1.0, 1.0, 0.01);
    private static final Lab.Value Z = Lab.CLIENT.def("hydro.lance.fp_z", -0.95, -2.0, 0.0, 0.01);
    /**
     * Degrees, converted to radians in `hold`; a positive pitch tips the lance up, because `dir.y`
     * is the sine of the pitch.
     */
    private static final Lab.Value PITCH =
        Lab.CLIENT.def("hydro.lance.fp_pitch", -4.5, -45.0, 45.0, 0.5);
    /**
     * Degrees. At the defaults (yaw 13.5, pitch -4.5) a right-arm `dir.x` is about -0.233, so the
     * lance angles in toward the view centre; the left arm mirrors it.
     */
    private static final Lab.Value YAW =
        Lab.CLIENT.def("hydro.lance.fp_yaw", 13.5, -45.0, 45.0, 0.5);
    /**
     * Degrees, negated for the left arm; `drawArm` applies it as a rotation about the
     * shoulder-to-grip direction.
     */
    private static final Lab.Value ROLL =
        Lab.CLIENT.def("hydro.lance.fp_roll", 0.0, -180.0, 180.0, 1.0);
    /**
     * Shared by `drawLance` (pose scale) and `Hold.tip` via `scale()`, so the drawn tip and the
     * computed tip agree.
     */
    private static final Lab.Value SCALE =
        Lab.CLIENT.def("hydro.lance.fp_scale", 0.9, 0.2, 1.5, 0.01);
    /**
     * Distance the grip slides back along the lance at full charge; `hold` also lifts the grip by
     * half of it.
     */
    private static final Lab.Value PULL =
        Lab.CLIENT.def("hydro.lance.fp_pull", 0.15, 0.0, 1.0, 0.01);
    // Small tremble once the lance is fully charged
    private static final Lab.Value TREMBLE =
        Lab.CLIENT.def("hydro.lance.fp_tremble", 0.006, 0.0, 0.05, 0.001);

    /**
     * The grip sags 0.55 below its place at age 0, and the sag falls off quadratically to zero at
     * this age. At age 2 the sag is 0.55 × 0.25 = 0.1375.
     */
    private static final float RAISE_TICKS = 4f;   // ticks for the arm to rise into place
    /**
     * Measured in world game time; the release progress is (now − throwAt) / 6, so 3 ticks in
     * gives t = 0.5.
     */
    private static final float THROW_TICKS = 6f;   // short brisk release

    // Arm geometry: shoulder position and the direction the arm's back faces,
    // mirrored for the left arm.
    private static final Vector3f SHOULDER = new Vector3f(1.4f, -0.2f, 0f);
    /**
     * Becomes the arm's up axis after `drawArm` removes its component along the arm direction.
     */
    private static final Vector3f ARM_BACK = new Vector3f(0.87f, -0.49f, 0.07f);
    /**
     * In model pixels; `drawArm` divides them by 16.
     */
    private static final float FIST_X = -1f, FIST_Y = 8.5f;  // palm centre from the centre axis
    private static final float ARM_Z_ROT = 0.1f;             // the duck, radians

    /**
     * Passed to `Dims.of` as the start length, so the first-person lance begins at 20% of its
     * length instead of the default 35%.
     */
    private static final float START_LENGTH = 0.20F;

    /**
     * `drawLance` uses max(0.85, lerp(ramp, 0.3, 1)), so at age 3 the lerp gives 0.65 but the fade
     * stays 0.85.
     */
    private static final float MIN_FADE = 0.85F;  // lowest paint fade while the lance forms
    /**
     * Radius handed to `HydroLanceMesh.gather`; the world renderer uses 0.8, so first-person drops
     * start much closer to the shaft.
     */
    private static final float GATHER_REACH = 0.25F;  // shaft-local; keep these tight to the lance

    /**
     * `grip` is in hand space, `dir` is unit length because it is built from sines and cosines,
     * and `roll` is in radians with the sign already mirrored for the left arm.
     */
    public record Hold(Vector3f grip, Vector3f dir, float roll, boolean left) {
        /** Point along the lance direction from the grip, at `length` minus the grip
         *  offset, scaled like the mesh. */
        public Vector3f tip(float length) {
            // `drawLance` pushes the mesh origin (the point) forward by length − GRIP_BACK before
            // scaling, so the tip lies that far along `dir`. With length 2.4 and scale 0.9 it is
            // 2.08 × 0.9 = 1.872 from the grip.
            float tipZ = length - HydroLanceMesh.GRIP_BACK;
            return new Vector3f(dir).mul(tipZ * scale()).add(grip);
        }
    }

    /** Where the grip sits and where the lance points, in hand space. The grip is
     *  drawn back along the lance as the charge builds, rises into place over the
     *  first ticks and trembles slightly once fully charged. */
    public static Hold hold(boolean left, float age, float time) {
        float sign = left ? -1f : 1f;
        // Charge fraction, reaching 1 at 40 ticks of age; the tremble only starts then.
        float f = Math.min(1f, age / 40f);
        float pitch = PITCH.getF() * Mth.DEG_TO_RAD, yaw = YAW.getF() * Mth.DEG_TO_RAD;
        // At zero pitch and yaw this is (0, 0, -1), straight ahead in hand space.
        Vector3f dir = new Vector3f(
            -sign * Mth.sin(yaw) * Mth.cos(pitch),
            Mth.sin(pitch),
            -Mth.cos(yaw) * Mth.cos(pitch));
        // Pull the grip back along the lance as the charge builds
        float raw = PULL.getF() * (1f - (1f - f) * (1f - f));
        // Raise fraction, complete after RAISE_TICKS.
        float r = Math.min(1f, age / RAISE_TICKS);
        float sag = 0.55f * (1f - r) * (1f - r);
        // Start at (±X, Y, Z), lift by half the pull, drop by the sag, then move back along `dir`
        // by the pull. The pull eases out: at f = 0.5 it is 0.15 × (1 − 0.25) = 0.1125.
        Vector3f grip = new Vector3f(sign * X.getF(), Y.getF() + 0.5f * raw - sag, Z.getF())
            .sub(new Vector3f(dir).mul(raw));
        if (f >= 1f) {
            float trem = TREMBLE.getF();
            // Two sines at unrelated rates keep the wobble from tracing a straight line; the
            // sideways part is 60% of the amplitude and mirrored for the left arm.
            grip.add(sign * 0.6f * trem * Mth.sin(time * 2.3f + 1f), trem * Mth.sin(time * 1.9f), 0f);
        }
        return new Hold(grip, dir, sign * ROLL.getF() * Mth.DEG_TO_RAD, left);
    }

    /** World position of the spear tip, built from the player's view basis.
     *  {@code length} is the rendered length. */
    public static Vec3 worldTip(Player p, float partialTick, float age, boolean left, float length) {
        // Uses tickCount + partialTick as the tremble time, matching what `onRenderHand` passes,
        // so the world tip follows the trembling grip.
        Vector3f c = hold(left, age, p.tickCount + partialTick).tip(length);
        Vec3 look = p.getViewVector(partialTick);
        // Horizontal vector perpendicular to the look direction; looking along +Z it is (-1, 0,
        // 0).
        Vec3 right = new Vec3(-look.z, 0, look.x);
        // Looking straight up or down leaves this vector near zero, so a fixed axis stands in for
        // it.
        right = right.lengthSqr() < 1e-6 ? new Vec3(-1, 0, 0) : right.normalize();
        Vec3 up = right.cross(look);
        // Hand-space −Z is forward, so the look vector is scaled by −c.z; x and y map onto right
        // and up.
        return p.getEyePosition(partialTick).add(right.scale(c.x)).add(up.scale(c.y)).add(look.scale(-c.z));
    }

    // State for the arm's release animation after the charge ends
    private static Hold lastHold;
    /**
     * World time (game time plus partial tick) of the last charge frame, or −1 after a release has
     * been started from it.
     */
    private static double lastSeen = -1;
    /**
     * World time the release counts from, or −1 when no release is running.
     */
    private static double throwAt = -1;

    public static void register(IEventBus gameBus) {
        AwakenedAnimations.vanillaFirstPerson(AwId.of("hydro_lance_charge"), p -> false);
        AwakenedAnimations.vanillaFirstPerson(AwId.of("hydro_lance_throw"), p -> false);
        // The hand override only happens once this listener is on the game bus.
        gameBus.addListener(HydroLanceFirstPerson::onRenderHand);
    }

    /** The lance's render scale; tip positions have to use it too or they drift
     *  off the drawn tip. */
    public static float scale() { return SCALE.getF(); }

    private static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        Player p = mc.player;
        // Only the main-hand pass is replaced; the method bails when there is no player or level,
        // when `HydroHands` does not give this player first person, or when the animation library
        // has claimed the hand.
        if (event.getHand() != InteractionHand.MAIN_HAND || p == null
            || mc.level == null || !HydroHands.ownFirstPerson(p)
            // Let the animation library own the hand when it claims it
            || AwakenedAnimations.libraryOwnsFirstPerson()) return;
        float pt = event.getPartialTick();
        // World time with the partial tick; `lastSeen` and `throwAt` are compared in the same
        // units.
        double now = mc.level.getGameTime() + pt;
        // A negative age is treated as "not charging".
        long ageT = HydroLanceAnchors.chargeAge(p);
        if (ageT >= 0) {
            float age = ageT + pt;
            Hold hold = hold(HydroHands.mainArmLeft(p), age, p.tickCount + pt);
            // Cancelling suppresses the vanilla hand for this frame, so only the redrawn arm and
            // lance appear.
            event.setCanceled(true);
            drawArm(event, p, hold);
            drawLance(event, p, hold, age);
            lastHold = hold;
            lastSeen = now;
            // Clearing `throwAt` lets a new charge cut off a release that is still playing.
            throwAt = -1;
            return;
        }
        // The charge just ended: start the release if the last charge frame was
        // recent in world time
        if (lastHold != null && now - lastSeen < 2.0) {
            // Anchoring at the last charge frame rather than now keeps t continuous. Setting
            // `lastSeen` to −1 makes now − lastSeen large on later frames, so the release is not
            // restarted every frame.
            throwAt = lastSeen;
            lastSeen = -1;
        }
        if (throwAt < 0 || lastHold == null) return;
        // Normalised release progress; 0 is the last charge frame and 1 is the end.
        float t = (float) ((now - throwAt) / THROW_TICKS);
        // Progress outside 0..1 ends the release and drops the remembered hold, so the next frame
        // falls through to vanilla rendering.
        if (t >= 1f || t < 0f) {
            // Release done: reset the vanilla main-hand item animation
            throwAt = -1;
            lastHold = null;
            mc.gameRenderer.itemInHandRenderer
                .itemUsed(InteractionHand.MAIN_HAND);
            return;
        }
        event.setCanceled(true);
        // Brisk thrust-and-drop: the arm punches along the lance direction and
        // falls through a dipping arc
        float thrust = 1f - (1f - t) * (1f - t);
        // The thrust eases out. At t = 0.5 it is 0.75, moving the grip 0.4125 along the lance and
        // dropping it 0.9 × 0.25 = 0.225. Only the arm is drawn during the release; the lance is
        // gone.
        Vector3f grip = new Vector3f(lastHold.dir()).mul(0.55f * thrust).add(lastHold.grip())
            .add(0f, -0.9f * t * t, 0f);
        drawArm(event, p, new Hold(grip, lastHold.dir(), lastHold.roll(), lastHold.left()));
    }

    private static void drawLance(RenderHandEvent event, Player p, Hold hold, float age) {
        // Charge and form are the same fraction here, so thickness and length grow together over
        // 40 ticks.
        float charge = Math.min(1f, age / 40f);
        boolean wet = HydroLanceAnchors.wet(p);
        float form = Math.min(1f, age / 40f);
        HydroLanceMesh.Dims dims = HydroLanceMesh.Dims.of(charge, wet, form, START_LENGTH);
        // Fade ramp over the first 6 ticks, held to at least MIN_FADE below.
        float ramp = Math.min(1f, age / 6f);
        HydroLanceMesh.Paints paints = HydroLanceMesh.Paints.of(wet,
            Math.max(MIN_FADE, Mth.lerp(ramp, 0.3f, 1f)), event.getPackedLight());

        // Same seed formula as the world renderer, so a player's lance has the same noise pattern
        // in both views.
        int seed = p.getId() * 31 + 7;
        float time = p.tickCount + event.getPartialTick();
        float s = scale();
        Vector3f dir = hold.dir();
        PoseStack ps = event.getPoseStack();
        ps.pushPose();
        ps.translate(hold.grip().x, hold.grip().y, hold.grip().z);
        // Turn the mesh onto the hold direction, then scale it
        ps.mulPose(Axis.YP.rotation((float) -Math.atan2(-dir.x, dir.z)));
        // The yaw step turns mesh +Z onto the heading of `dir`, and this pitch step tilts it. For
        // dir = (0, 0, -1), atan2(0, -1) = π and the −π yaw turns +Z onto −Z.
        ps.mulPose(Axis.XP.rotation((float) -Math.asin(Mth.clamp(dir.y, -1f, 1f))));
        // Uniform scaling after the rotation, so the lance keeps its proportions along `dir`.
        ps.scale(s, s, s);
        // Shift the mesh origin so the grip sits at the lance's grip offset
        ps.translate(0, 0, dims.length() - HydroLanceMesh.GRIP_BACK);
        // Wraps the event's buffer source for `WaterMesh.submit`.
        VfxDraw.Sink sink = new VfxDraw.Sink(event.getSubmitNodeCollector());
        WaterMesh.submit(ps, sink, (pose, vc) -> {
            HydroLanceMesh.spear(pose, vc, paints, dims, seed, time);
            // Drops gathering onto the lance while it forms
            HydroLanceMesh.gather(pose, vc, paints, dims, seed, time, form, GATHER_REACH);
        });
        // Pops the lance pose so `drawArm`'s transforms on the shared stack are not disturbed.
        ps.popPose();
    }

    /**
     * Re-render the player's arm at the grip, oriented from the shoulder toward the
     * grip and rolled by the hold's roll. The model's own arm pivot is subtracted so
     * the hand lands on the grip.
     */
    private static void drawArm(RenderHandEvent event, Player p, Hold hold) {
        // The pattern match gives the client-player type the renderer calls need; invisible
        // players get no arm.
        if (p.isInvisible() || !(p instanceof AbstractClientPlayer player)) return;
        boolean left = hold.left();
        float sign = left ? -1f : 1f;

        // Arm direction from the shoulder to the grip
        Vector3f sh = new Vector3f(sign * SHOULDER.x, SHOULDER.y, SHOULDER.z);
        // Unit vector from the mirrored shoulder to the grip; the arm runs along this.
        Vector3f fwd = new Vector3f(hold.grip()).sub(sh).normalize();
        // Back vector, made perpendicular to the arm direction
        Vector3f arm = new Vector3f(sign * ARM_BACK.x, ARM_BACK.y, ARM_BACK.z);
        // Removes the part of the back vector along the arm, leaving it perpendicular to `fwd`.
        arm.sub(new Vector3f(fwd).mul(arm.dot(fwd)));
        // If the back vector was parallel to the arm, nothing is left, so +Z stands in to keep the
        // basis defined.
        if (arm.lengthSquared() < 1e-6f) arm.set(0, 0, 1);
        // `normalize` works in place, so `up` and `arm` are the same vector object.
        Vector3f up = arm.normalize();
        Vector3f right = new Vector3f(fwd).cross(up);
        // The three vectors are the matrix columns, so model X maps to `right`, model Y (down the
        // arm) to `fwd` and model Z to `up`.
        Quaternionf basis = new Matrix3f(right, fwd, up).getNormalizedRotation(new Quaternionf());
        // The roll is multiplied on the left of the basis, so it spins the already-aimed arm about
        // its own length.
        Quaternionf q = new Quaternionf().rotationAxis(hold.roll(), fwd).mul(basis);

        AvatarRenderer<AbstractClientPlayer> renderer = Minecraft.getInstance()
            .getEntityRenderDispatcher().getPlayerRenderer(player);
        ModelPart arm1 = left ? renderer.getModel().leftArm : renderer.getModel().rightArm;
        // The arm part's rest pivot in model pixels; it is undone below so the part's built-in
        // offset does not move the hand off the grip.
        PartPose pp = arm1.getInitialPose();
        float px = pp.x(), py = pp.y(), pz = pp.z();

        PoseStack ps = event.getPoseStack();
        ps.pushPose();
        ps.translate(hold.grip().x, hold.grip().y, hold.grip().z);
        // After this rotation, the translate along −Y (FIST_Y / 16) pulls the model back up the
        // arm so the palm centre lands on the grip.
        ps.mulPose(q);
        // Centre the fist on the grip (mirrored for the left arm) and tilt it by
        // the duck angle
        ps.translate(-sign * FIST_X / 16f, -FIST_Y / 16f, 0f);
        ps.mulPose(Axis.ZP.rotation(-sign * ARM_Z_ROT));
        // Last in the chain, so the pivot offset is removed in the arm's own frame, after the fist
        // offset and the duck tilt.
        ps.translate(-px / 16f, -py / 16f, -pz / 16f);
        int light = event.getPackedLight();
        Identifier skin = player.getSkin().body().texturePath();
        if (left) renderer.renderLeftHand(ps, event.getSubmitNodeCollector(), light, skin,
            player.isModelPartShown(PlayerModelPart.LEFT_SLEEVE));
        else renderer.renderRightHand(ps, event.getSubmitNodeCollector(), light, skin,
            player.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE));
        ps.popPose();
    }

}
