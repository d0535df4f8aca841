/*
 * Points one arm of a player model at a world-space point and lengthens it toward that point, or
 * resets arm length when nothing reaches. apply() is the entry point: it asks the shared, static
 * list of sources through resolve(), drops the reach for the local first-person view outside the
 * first-person pass and for gliding, swimming, sleeping or spin poses, then maps the target into
 * model pixels with toModelPx() and the body-animation inverse from bodyInverse(), and hands it to
 * pose(). pose() overwrites the arm's rotation and scale and offsets its position, so the result
 * holds only if nothing re-poses the arm before it is drawn. Sleeves are copied from the arms
 * after every change so the overlay follows.
 */
package com.fensaro.awakened.client.render;

import com.zigythebird.playeranim.accessors.IAnimatedPlayer;
import com.zigythebird.playeranim.animation.PlayerAnimManager;
import com.zigythebird.playeranimcore.animation.layered.AnimationStack;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Arm stretch — points a player's arm at a world-space target and lengthens it toward that target.
 *
 * <p>Registered {@link Source sources} decide WHETHER an arm reaches and toward what; this class
 * maps the target into model space, orients the arm along it and scales the arm's length. When no
 * reach is active the arms are restored to an unscaled length.
 */
public final class ArmStretch {

    /** The arm's rest length, in model pixels. */
    public static final float ARM_PX = 12.0f;
    private static final float ARM_TOP_PX = 2.0f;               // distance from the arm's pivot to its shoulder end
    private static final float AVATAR_SCALE = 0.9375f;          // the scale the player model is rendered at
    private static final float MODEL_LIFT = 1.501f;             // vertical offset of the model root, in blocks
    private static final float CROUCH_DROP_PX = 2.0f;           // crouch shoulder drop, in model pixels
    private static final float BODY_PIVOT = 0.75f;              // the pivot the body's animation transform rotates around
    private static final String BODY_BONE = "body";

    /** A player's reach: toward where, how far along the target distance, and which arm. */
    public record Reach(Vec3 target, float reach, boolean leftArm) {}

    /** A registered reach provider — return a {@link Reach} to take over this player's arm, or {@code null} to pass. */
    @FunctionalInterface
    public interface Source { Reach reach(LivingEntity entity, float partialTick); }

    /**
     * Copy-on-write, so a registration made while apply() iterates never disturbs that loop; each
     * iteration walks a snapshot.
     */
    private static final List<Source> SOURCES = new CopyOnWriteArrayList<>();

    /**
     * Static helpers only; never instantiated.
     */
    private ArmStretch() {}

    /** Registers a provider. Earlier registrations are asked first; the first non-{@code null} reach wins. */
    public static void addSource(Source source) {
        // Appends with no duplicate check, so registering the same source twice asks it twice.
        SOURCES.add(source);
    }

    /** The first non-{@code null} {@link Reach} from the registered sources, or {@code null} (pass). */
    public static Reach resolve(LivingEntity entity, float partialTick) {
        // Asked in registration order; an empty list or all sources passing yields null, which
        // apply() turns into a restore.
        for (Source source : SOURCES) {
            Reach reach = source.reach(entity, partialTick);
            if (reach != null) return reach;
        }
        return null;
    }

    /**
     * Maps a world-space point into player-model space, in model pixels. The point is taken relative to the
     * render anchor, divided by the entity scale, rotated by {@code 180 - bodyRot}, passed through the inverse of
     * the body's animation transform (if any), then flipped and offset the way the player model is rendered.
     */
    public static Vector3f toModelPx(Vec3 world, double anchorWorldX, double anchorWorldY, double anchorWorldZ,
            float bodyRotDeg, float modelScale, @Nullable Matrix4f bodyInverse) {
        // Scales at or below 0.0001 (including zero and negatives) are treated as 1 so the
        // divisions below never blow up or flip the offset.
        if (modelScale <= 0.0001f) modelScale = 1.0f;
        // Dividing by the entity scale expresses the offset in the model's own units: with scale
        // 0.5, a target 1 block away counts as 2.
        double vx = (world.x - anchorWorldX) / modelScale;
        double vy = (world.y - anchorWorldY) / modelScale;
        double vz = (world.z - anchorWorldZ) / modelScale;
        double rad = Math.toRadians(180.0 - bodyRotDeg);
        double c = Math.cos(rad);
        double s = Math.sin(rad);
        // Rotates only the horizontal components about Y; height passes through unchanged. With
        // bodyRot 0 the angle is 180°, so u becomes (-vx, vy, -vz).
        Vector3f u = new Vector3f((float) (vx * c - vz * s), (float) vy, (float) (vx * s + vz * c));
        if (bodyInverse != null) bodyInverse.transformPosition(u); // undo the body's animation transform
        // Undo the model's render scale, flip and vertical offset.
        double mx = -u.x / AVATAR_SCALE;
        double my = -u.y / AVATAR_SCALE + MODEL_LIFT;
        double mz = u.z / AVATAR_SCALE;
        // Blocks to pixels at 16 per block. Continuing bodyRot 0: a target 1 block along +x at
        // anchor height gives mx about 1.067 (17.07 px) and my 1.501 (about 24.02 px); higher
        // world points give smaller model y because of the flip.
        return new Vector3f((float) (mx * 16.0), (float) (my * 16.0), (float) (mz * 16.0));
    }

    /**
     * The inverse of the body bone's animation transform, built about the body pivot, or {@code null} when there
     * is no active animation stack.
     */
    @Nullable
    public static Matrix4f bodyInverse(@Nullable AnimationStack manager) {
        // A null return makes toModelPx skip the inverse step entirely.
        if (manager == null || !manager.isActive()) return null;
        // The returned bone supplies the position, rotation and scale read below, queried by the
        // BODY_BONE name.
        PlayerAnimBone body = manager.get3DTransform(new PlayerAnimBone(BODY_BONE));
        // Rebuild the body bone's transform about its pivot, then invert it.
        float px = -body.getPosX() / 16.0f;
        float py = body.getPosY() / 16.0f + BODY_PIVOT;
        float pz = body.getPosZ() / 16.0f;
        Matrix4f m = new Matrix4f();
        // JOML post-multiplies, so a point is first dropped by the pivot, then rotated, then moved
        // to the pivot plus the bone offset, then scaled; the rotation therefore turns about the
        // body pivot, with the y and x angles negated for the flipped frame.
        m.scale(body.getScaleX(), body.getScaleY(), body.getScaleZ())
                .translate(px, py, pz)
                .rotateZYX(body.getRotZ(), -body.getRotY(), -body.getRotX())
                .translate(0.0f, -BODY_PIVOT, 0.0f);
        return m.invert();
    }

    /**
     * Points {@code arm} at {@code targetPx} (model space) and stretches it by {@code reach} in {@code [0,1]} of the
     * distance beyond its rest length. Overwrites the arm's rotation, sets {@code yScale} to the stretch factor and
     * slides the arm along the direction so its shoulder end stays in place.
     */
    public static void pose(ModelPart arm, Vector3f targetPx, float reach) {
        // Vector from the arm's pivot to the target, both in model pixels.
        Vector3f dir = new Vector3f(targetPx).sub(arm.x, arm.y, arm.z);
        float full = dir.length();
        if (full < 0.001f) return;                              // degenerate: target at the shoulder
        // Normalised so the rotation and the slide below work on a unit direction.
        dir.div(full);
        // Only distance beyond the rest length is added, so a near target never shortens the arm.
        // Example: target 20 px away, reach 0.5 gives 12 + 8 × 0.5 = 16 px, k about 1.333, slide
        // about 0.667 px.
        float length = ARM_PX + Math.max(0.0f, full - ARM_PX) * Mth.clamp(reach, 0.0f, 1.0f);
        float k = length / ARM_PX;                              // 1 at rest; > 1 reaching
        Vector3f euler = new Quaternionf().rotationTo(0.0f, 1.0f, 0.0f, dir.x, dir.y, dir.z)
                .getEulerAnglesZYX(new Vector3f());             // rotation taking the arm's +y axis onto dir
        // The Euler triple from the ZYX decomposition is written straight into the part's
        // rotation, replacing whatever pose it had.
        arm.xRot = euler.x;
        arm.yRot = euler.y;
        arm.zRot = euler.z;
        // The rotation has already aligned the part's local y with dir, so this scale lengthens
        // the arm along the reach direction.
        arm.yScale = k;
        float slide = ARM_TOP_PX * (k - 1.0f);                  // keep the shoulder end fixed as the arm grows
        // Added to the current position rather than set, so the shift lands on top of the pivot
        // the arm already had.
        arm.x += dir.x * slide;
        arm.y += dir.y * slide;
        arm.z += dir.z * slide;
    }

    /**
     * Applies the resolved reach onto a player model: while a reach is active the reaching arm points at the
     * target; otherwise any stretched arm is restored to an unscaled length. Skipped for the local player's own
     * first-person view outside the first-person pass.
     */
    public static void apply(PlayerModel<?> model, LivingEntity entity, float ageInTicks) {
        Reach reach = null;
        // With both defaults left as they are, non-players and the skipped first-person case fall
        // through to restore().
        boolean fpHand = false;
        if (entity instanceof AbstractClientPlayer p) {
            Minecraft mc = Minecraft.getInstance();
            // The local player in first person, outside the first-person pass, gets no reach.
            fpHand = p == mc.player && mc.options.getCameraType().isFirstPerson()
                    && !FirstPersonMode.isFirstPersonPass();
            if (!fpHand) {
                // Fraction of the current tick: an ageInTicks of 100.4 at tickCount 100 gives 0.4.
                float partialTick = ageInTicks - p.tickCount;
                reach = resolve(p, partialTick);
                // No stretch while gliding, swimming, sleeping or riptide-spinning: the body pose there
                // would send the arm off at odd angles. The source itself is left untouched.
                if (reach != null && (p.isFallFlying() || p.getSwimAmount(partialTick) > 0.0f
                        || p.getPose() == Pose.SLEEPING || p.isAutoSpinAttack())) reach = null;
            }
        }
        // Re-tests the type only to bind p; a non-null reach can only come from the player branch
        // above.
        if (reach != null && entity instanceof AbstractClientPlayer p) {
            float partialTick = ageInTicks - p.tickCount;
            Vec3 pos = p.getPosition(partialTick);
            // Anchor at the render root, mirroring the crouch drop applied when rendering.
            float modelScale = p.getScale();
            // With scale 1 a crouching player's anchor sits 0.125 blocks lower.
            double anchorY = pos.y - (p.isCrouching() ? 0.125 * modelScale : 0.0);
            // Interpolated body yaw, the angle toModelPx rotates out.
            float bodyRot = Mth.rotLerp(partialTick, p.yBodyRotO, p.yBodyRot);
            // Players without the animation accessor give null, so no body-animation inverse is
            // applied.
            PlayerAnimManager manager = (p instanceof IAnimatedPlayer anim) ? anim.playerAnimLib$getAnimManager() : null;
            Vector3f target = toModelPx(reach.target(), pos.x, anchorY, pos.z, bodyRot, modelScale,
                    bodyInverse((AnimationStack) (Object) manager));
            ModelPart arm = reach.leftArm() ? model.leftArm : model.rightArm;
            ModelPart other = reach.leftArm() ? model.rightArm : model.leftArm;
            other.yScale = 1.0f;                                // no other-arm stretch carries over if the source switches sides
            pose(arm, target, reach.reach());
            model.rightSleeve.copyFrom(model.rightArm);         // keep the sleeve overlays aligned with the arms
            model.leftSleeve.copyFrom(model.leftArm);
        } else {
            // Reached with no reach, for non-players, or for the skipped first-person view.
            restore(model);
        }
    }

    /**
     * Only yScale is reset; rotation and position are left for the model's own posing. Sleeves are
     * recopied only when a scale actually differed from 1.
     */
    private static void restore(PlayerModel<?> model) {
        if (model.rightArm.yScale != 1.0f || model.leftArm.yScale != 1.0f) {
            model.rightArm.yScale = 1.0f;
            model.leftArm.yScale = 1.0f;
            model.rightSleeve.copyFrom(model.rightArm);
            model.leftSleeve.copyFrom(model.leftArm);
        }
    }
}
