package com.fensaro.awakened.client.render;

import com.fensaro.awakened.core.AwId;
import com.zigythebird.playeranim.accessors.IAvatarAnimationState;
import com.zigythebird.playeranim.animation.AvatarAnimManager;
import com.zigythebird.playeranimcore.animation.layered.AnimationStack;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Points a player model's arm at a world point, stretching it toward distant targets. */
public final class ArmStretch {

    /** Resting arm length of the {@code PlayerModel}, in model pixels. */
    public static final float ARM_PX = 12F;
    /** Distance from the arm pivot to the top of the arm, in model pixels. */
    private static final float ARM_TOP_PX = 2F;
    /** Uniform scale applied to a player render. */
    private static final float AVATAR_SCALE = 0.9375F;
    /** Height of the model's frame above the render origin, in blocks. */
    private static final float MODEL_LIFT = 1.501F;
    /** Crouch render drop in model pixels. */
    private static final float CROUCH_DROP_PX = 2F;
    /** Pivot height of the animated body bone, in blocks. */
    private static final float BODY_PIVOT = 0.75F;
    /** The body bone an animation may move. */
    private static final String BODY_BONE = "body";

    /**
     * A stretch target in world space plus how far the arm stretches toward it: {@code 1} reaches the point,
     * {@code 0} keeps the resting arm length.
     */
    public record Reach(Vec3 target, float reach, boolean leftArm) {}

    /**
     * Supplies the point a given entity's arm reaches for.
     * Returns null when inactive.
     */
    @FunctionalInterface
    public interface Source {
        Reach reach(LivingEntity entity, float partialTick);
    }

    /**
     * Copy-on-write lets sources register while resolve is iterating. Registration order is lookup
     * priority.
     */
    private static final List<Source> SOURCES = new CopyOnWriteArrayList<>();

    private ArmStretch() {}

    public static void addSource(Source source) {
        SOURCES.add(source);
    }

    /** Resolves the active stretch for an entity, or null if no source claims it. */
    public static Reach resolve(LivingEntity entity, float partialTick) {
        // The first source that returns a non-null Reach wins, and later sources are not asked.
        for (Source s : SOURCES) {
            Reach r = s.reach(entity, partialTick);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /**
     * Projects a world point into the model's own space, in model pixels, the space its pivots
     * ({@code arm.x/y/z}) live in. {@code renderX/Y/Z} are the point the model renders at that frame,
     * {@code bodyRotDeg} the frame's body rotation and {@code scale} its render scale.
     */
    public static Vector3f toModelPx(Vec3 target, double renderX, double renderY, double renderZ,
                                     float bodyRotDeg, float scale, @Nullable Matrix4f bodyInverse) {
        // A zero or near-zero scale falls back to 1 so the division below stays finite.
        double s = scale <= 0.0001F ? 1D : scale;
        double tx = (target.x - renderX) / s;
        double ty = (target.y - renderY) / s;
        double tz = (target.z - renderZ) / s;
        // Rotate the offset about Y into the body's frame.
        double theta = Math.toRadians(180D - (double) bodyRotDeg);
        double c = Math.cos(theta);
        double si = Math.sin(theta);
        Vector3f m = new Vector3f((float) (tx * c - tz * si), (float) ty, (float) (tx * si + tz * c));
        // Applied after the yaw, so the point ends up relative to the animated body rather than
        // the unanimated one.
        if (bodyInverse != null) {
            bodyInverse.transformPosition(m);
        }
        // Model space is Y-down and lifted above the origin; 1 block = 16 model px.
        double px = (-m.x / AVATAR_SCALE) * 16D;
        // For example, a point 1 block above the render origin with no rotation gives (−1/0.9375 +
        // 1.501)·16 ≈ 6.95 px.
        double py = (-m.y / AVATAR_SCALE + MODEL_LIFT) * 16D;
        double pz = (m.z / AVATAR_SCALE) * 16D;
        return new Vector3f((float) px, (float) py, (float) pz);
    }

    /** The frame's {@code body}-bone transform as a matrix, inverted to undo it; null when nothing animates
     *  the body this frame. */
    @Nullable
    public static Matrix4f bodyInverse(@Nullable AnimationStack manager) {
        // Null means toModelPx skips the body correction.
        if (manager == null || !manager.isActive()) {
            return null;
        }
        PlayerAnimBone bone = manager.get3DTransform(new PlayerAnimBone(BODY_BONE));
        // Bone offsets are converted from pixels to blocks with X negated. The transform is built
        // about the pivot at BODY_PIVOT, which the last translate undoes.
        float tx = -bone.getPosX() / 16F;
        float ty = bone.getPosY() / 16F + BODY_PIVOT;
        float tz = bone.getPosZ() / 16F;
        Matrix4f m = new Matrix4f();
        m.translate(tx, ty, tz)
                .rotateZYX(bone.getRotZ(), -bone.getRotY(), -bone.getRotX())
                .scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ())
                .translate(0F, -BODY_PIVOT, 0F);
        // Inverting maps a point from the animated body frame back into the unanimated model
        // frame.
        return m.invert();
    }

    /**
     * Aims an arm part at a point in model space. The arm's local {@code +Y} is turned toward the target, the
     * stretch goes in through {@code yScale}, and the pivot is pushed out along the aim to match.
     */
    public static void pose(ModelPart arm, Vector3f targetPx, float reach) {
        // The aim runs from the arm's current pivot, which must already be this frame's pivot.
        Vector3f dir = new Vector3f(targetPx).sub(arm.x, arm.y, arm.z);
        float full = dir.length();
        // A target sitting on the pivot has no direction, so the arm keeps its normal pose.
        if (full < 1.0E-3F) {
            return;
        }
        dir.div(full);
        // Stay at vanilla arm length when there's nowhere to reach; stretch with distance when there is.
        float length = ARM_PX + Math.max(0F, full - ARM_PX) * Mth.clamp(reach, 0F, 1F);
        float k = length / ARM_PX;
        // Local +Y is the arm's down axis; turn it onto the aim direction.
        Vector3f e = new Quaternionf().rotationTo(0F, 1F, 0F, dir.x, dir.y, dir.z)
                .getEulerAnglesZYX(new Vector3f());
        arm.xRot = e.x;
        arm.yRot = e.y;
        arm.zRot = e.z;
        arm.yScale = k;
        // Move the pivot out along the aim by (k - 1) · ARM_TOP_PX.
        float slide = (k - 1F) * ARM_TOP_PX;
        // The shift is added to the pivot, so calling pose twice on the same pivot moves it twice.
        // At k ≈ 1.33 the slide is about 0.67 px.
        arm.x += dir.x * slide;
        arm.y += dir.y * slide;
        arm.z += dir.z * slide;
    }

    // --- AvatarRenderState bridge: stamp at extraction, apply in the model step.

    public static final ContextKey<Vec3> TARGET = new ContextKey<>(AwId.of("arm_stretch_target"));
    public static final ContextKey<Float> REACH = new ContextKey<>(AwId.of("arm_stretch_reach"));
    public static final ContextKey<Boolean> LEFT = new ContextKey<>(AwId.of("arm_stretch_left"));

    /** Extraction end — stamps the active source's stretch onto the render state, or nothing. */
    public static void stamp(LivingEntity entity, AvatarRenderState state) {
        // Sources are resolved at the render state's partial tick, so the target matches the
        // interpolated frame.
        Reach reach = resolve(entity, state.partialTick);
        // No stretch while gliding, swimming, upside down or sleeping.
        if (reach == null || state.isFallFlying || state.swimAmount > 0F || state.isUpsideDown
                || state.hasPose(Pose.SLEEPING)) {
            return;
        }
        // All three keys are written together. apply treats the presence of TARGET as "stretch
        // active".
        state.setRenderData(TARGET, reach.target());
        state.setRenderData(REACH, reach.reach());
        state.setRenderData(LEFT, reach.leftArm());
        // The stretched arm shows no held item.
        (reach.leftArm() ? state.leftHandItemState : state.rightHandItemState).clear();
    }

    /** Model step — reconstructs the frame's model transform and aims the arm. */
    public static void apply(PlayerModel model, AvatarRenderState state) {
        Vec3 target = state.getRenderData(TARGET);
        // No target means stamp declined this entity this frame.
        if (target == null) {
            return;
        }
        Float reach = state.getRenderData(REACH);
        Boolean left = state.getRenderData(LEFT);
        // A missing LEFT key means the right arm; a missing REACH means full reach (1).
        boolean leftArm = left != null && left;
        // state.y is the feet point; the model is lowered by an eighth of a block (scaled) when crouching.
        double renderY = state.y - (state.isCrouching ? 0.125D * state.scale : 0.0D);
        // The animation manager is only available when the render state carries the animation
        // accessor. Without it, no body correction is applied.
        AvatarAnimManager manager = state instanceof IAvatarAnimationState anim
                ? anim.playerAnimLib$getAnimManager() : null;
        Vector3f local = toModelPx(target, state.x, renderY, state.z, state.bodyRot, state.scale,
                bodyInverse(manager));
        pose(leftArm ? model.leftArm : model.rightArm, local, reach == null ? 1F : reach);
    }
}
