package com.fensaro.awakened.client.npc;

import com.fensaro.awakened.client.AwakenedAnimations;
import com.fensaro.awakened.client.ClipBearers;
import com.fensaro.awakened.core.npc.PoweredNpc;
import com.mojang.blaze3d.vertex.PoseStack;
import com.zigythebird.playeranimcore.animation.layered.modifier.AdjustmentModifier;

import it.unimi.dsi.fastutil.floats.Float2FloatFunction;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/**
 * The NPC pose pass: resolves the active clip, part modifiers and blend fades into one frame per
 * render. Per-entity memory is keyed by entity id and dropped when the client forgets the entity.
 */
public final class NpcPose {
    private NpcPose() {}

    // Height (blocks) of the pivot the root rotation turns about.
    private static final float HIP = 0.75f;

    // Minimum blend lengths in ticks when a clip starts and when it ends.
    static final int MIN_FADE_IN = 2;
    /**
     * These floors apply even when the clip asks for a shorter or zero transition.
     */
    static final int MIN_FADE_OUT = 4;

    // The model parts a clip or modifier can drive.
    private static final NpcClipLibrary.Bone[] PARTS = {
            NpcClipLibrary.Bone.HEAD, NpcClipLibrary.Bone.TORSO, NpcClipLibrary.Bone.RIGHT_ARM,
            NpcClipLibrary.Bone.LEFT_ARM, NpcClipLibrary.Bone.RIGHT_LEG, NpcClipLibrary.Bone.LEFT_LEG};

    /**
     * One per entity id, created on its first frame and removed when the client forgets the
     * entity.
     */
    private static final class Memory {
        boolean seen;
        @Nullable Identifier clip;       // last clip observed active (null = idle)
        int seq;                         // its sequence
        // Fade snapshot: the display state the blend interpolates from. Root holds
        // (rx, ry, rz, ox, oy, oz); per PART: rotation axes + whether it was overridden.
        final float[] fromRoot = new float[6];
        float fadeStart;
        int fadeTicks;
        Float2FloatFunction fadeEase;
        // The last displayed result, copied into the snapshot when a fade starts.
        final float[] lastRoot = new float[6];
        final float[][] fromPart = new float[PARTS.length][3];
        final boolean[] fromOver = new boolean[PARTS.length];
        final float[][] lastPart = new float[PARTS.length][3];
        final boolean[] lastOver = new boolean[PARTS.length];
        // Mood level eased toward the kit's target, stepped once per elapsed tick.
        float mood;
        /**
         * MIN_VALUE marks mood as never stepped, so the first step snaps straight to the target.
         */
        int moodTick = Integer.MIN_VALUE;
        // Per-frame memo so repeated calls within one render reuse the same frame.
        float frameAge = Float.NaN;
        @Nullable NpcPoseFrame frame;

        /**
         * Weight 0 shows the snapshot and 1 the live pose. fadeEase is always set alongside a
         * positive fadeTicks.
         */
        float fade(float age) {
            if (fadeTicks <= 0) return 1f;
            // Example: fadeStart 100, fadeTicks 4, age 102 gives t 0.5 before easing.
            float t = Mth.clamp((age - fadeStart) / fadeTicks, 0f, 1f);
            return t >= 1f ? 1f : fadeEase.get(t);
        }
    }

    private static final Int2ObjectMap<Memory> MEMORY = new Int2ObjectOpenHashMap<>();

    static {
        // Dropping the entry on forget keeps the map from growing with every entity ever seen.
        ClipBearers.onForget(MEMORY::remove);
    }

    /** The frame for this render: the running clip (sampled at its own age), the idle otherwise. */
    public static NpcPoseFrame frame(PoweredNpc npc, NpcKitVisuals visuals, float partialTick) {
        Memory m = MEMORY.computeIfAbsent(npc.getId(), id -> new Memory());
        float age = npc.tickCount + partialTick;
        // Reusing the frame keeps repeated calls in one render from starting blends or stepping
        // mood again.
        if (m.frame != null && Math.abs(m.frameAge - age) < 0.001f) return m.frame;

        easeMood(m, npc, visuals);

        Identifier clip = npc.activeClip();
        float clipAge = npc.clipAge(partialTick);
        NpcClipLibrary.Clip c = NpcClipLibrary.get(clip);
        // Unknown clips and play-once clips past their length fall back to the idle.
        if (c == null || !c.loops() && clipAge / 20f > c.length()) {
            clip = null;
            c = null;
        }
        int seq = npc.clipSequence();

        // A newly seen entity adopts its current clip without a blend, so it does not fade in from
        // zeros.
        if (!m.seen) {
            m.seen = true;
            m.clip = clip;
            m.seq = seq;
        } else if (!Objects.equals(clip, m.clip) || (clip != null && seq != m.seq)) {
            startBlend(m, clip, age);
            m.seq = seq;
        }

        float[] root = new float[6];
        resolveRoot(m, npc, c, clipAge / 20f, partialTick, age, root);

        m.frameAge = age;
        m.frame = new NpcPoseFrame(clip, clipAge, age, partialTick, m.mood, npc.getId(), root);
        return m.frame;
    }

    private static void startBlend(Memory m, @Nullable Identifier clip, float age) {
        // Snapshotting the last displayed values lets a blend start cleanly from the middle of
        // another blend.
        System.arraycopy(m.lastRoot, 0, m.fromRoot, 0, 6);
        for (int i = 0; i < PARTS.length; i++) {
            System.arraycopy(m.lastPart[i], 0, m.fromPart[i], 0, 3);
            m.fromOver[i] = m.lastOver[i];
        }
        if (clip != null) {
            m.fadeTicks = Math.max(MIN_FADE_IN, AwakenedAnimations.transitionInTicks(clip));
            m.fadeEase = NpcEasing.of(AwakenedAnimations.transitionInEase(clip, null), "easeOutQuad");
        } else {
            // m.clip still names the outgoing clip here, so the fade-out uses its settings. It is
            // overwritten only below.
            m.fadeTicks = Math.max(MIN_FADE_OUT, AwakenedAnimations.transitionOutTicks(m.clip));
            m.fadeEase = NpcEasing.of(AwakenedAnimations.transitionOutEase(m.clip, null), "easeInOutSine");
        }
        m.fadeStart = age;
        m.clip = clip;
    }

    private static void easeMood(Memory m, LivingEntity npc, NpcKitVisuals visuals) {
        if (m.moodTick == npc.tickCount) return;
        float target = visuals.moodTarget(npc);
        if (m.moodTick == Integer.MIN_VALUE) {
            m.mood = target;
        } else {
            // Catch-up is capped at 20 steps. A backward tick count still takes one step.
            int steps = Mth.clamp(npc.tickCount - m.moodTick, 1, 20);
            for (int i = 0; i < steps; i++) m.mood += (target - m.mood) * visuals.moodEase();
            // Small remainders snap to exactly 0 so an idle mood settles fully.
            if (target == 0f && m.mood < 0.005f) m.mood = 0f;
        }
        m.moodTick = npc.tickCount;
    }

    private static void resolveRoot(Memory m, LivingEntity npc, @Nullable NpcClipLibrary.Clip c,
                                    float seconds, float partialTick, float age, float[] out) {
        // Only BODY feeds the root rig. TORSO drives the model's body part in apply.
        if (c != null && c.drives(NpcClipLibrary.Bone.BODY)) {
            float[] tmp = new float[3];
            c.rotation(NpcClipLibrary.Bone.BODY, seconds, tmp);
            System.arraycopy(tmp, 0, out, 0, 3);
            c.position(NpcClipLibrary.Bone.BODY, seconds, tmp);
            System.arraycopy(tmp, 0, out, 3, 3);
        }
        // The body modifier adds on top of the clip; its rotation is in radians, the root in degrees.
        AdjustmentModifier.PartModifier mod = AwakenedAnimations
                .thirdPersonModifier(NpcClipLibrary.Bone.BODY.libName, npc, partialTick);
        if (mod != null) {
            // 57.295776 is 180/π. Example: 0.5 rad adds about 28.6°.
            out[0] += mod.rotation().x() * 57.295776f;
            out[1] += mod.rotation().y() * 57.295776f;
            out[2] += mod.rotation().z() * 57.295776f;
            out[3] += mod.offset().x();
            out[4] += mod.offset().y();
            out[5] += mod.offset().z();
        }
        float w = m.fade(age);
        if (w < 1f) {
            for (int i = 0; i < 6; i++) out[i] = Mth.lerp(w, m.fromRoot[i], out[i]);
        }
        // Kept as the source for the next blend's snapshot.
        System.arraycopy(out, 0, m.lastRoot, 0, 6);
    }

    /**
     * The root rig follow: translate to the pivot, rotate by the root Euler angles, translate back.
     * A no-op when the frame is null or the resolved root is all zero.
     */
    public static void applyRoot(PoseStack poseStack, @Nullable NpcPoseFrame frame) {
        if (frame == null) return;
        float[] r = frame.root();
        // An all-zero root leaves the pose stack untouched.
        if (r[0] == 0f && r[1] == 0f && r[2] == 0f && r[3] == 0f && r[4] == 0f && r[5] == 0f) return;
        // Offsets are in px, and /16 gives blocks, so oy 8 becomes 0.5 block. The x offset and the
        // x and y angles are negated relative to the clip's values.
        poseStack.translate(-r[3] / 16f, r[4] / 16f + HIP, r[5] / 16f);
        poseStack.mulPose(new Quaternionf().rotateZYX(r[2] * Mth.DEG_TO_RAD, -r[1] * Mth.DEG_TO_RAD,
                -r[0] * Mth.DEG_TO_RAD));
        poseStack.translate(0f, -HIP, 0f);
    }

    /**
     * Drive the humanoid this frame: the kit underlay first, then the resolved part rotations
     * (clip-driven bones outright, modifiers added on top), blended from the fade snapshot.
     */
    public static void apply(NpcPoseFrame frame, HumanoidModel<?> model, NpcKitVisuals visuals) {
        visuals.underlay(frame, model);

        // With no memory for this id, only the underlay is applied.
        Memory m = MEMORY.get(frame.entityId());
        if (m == null) return;

        NpcClipLibrary.Clip c = NpcClipLibrary.get(frame.clip());
        float seconds = frame.clipAge() / 20f;
        float w = m.fade(frame.ageInTicks());
        LivingEntity entity = living(frame.entityId());

        float[] key = new float[3];
        for (int i = 0; i < PARTS.length; i++) {
            ModelPart part = part(model, PARTS[i]);
            boolean over = false;
            // The starting point is the part's current rotation, so bones nothing drives keep it.
            float x = part.xRot;
            float y = part.yRot;
            float z = part.zRot;
            if (c != null && c.drives(PARTS[i])) {
                c.rotation(PARTS[i], seconds, key);
                // Clip angles replace the current rotation and are converted from degrees to
                // radians.
                x = key[0] * Mth.DEG_TO_RAD;
                y = key[1] * Mth.DEG_TO_RAD;
                z = key[2] * Mth.DEG_TO_RAD;
                over = true;
            }
            AdjustmentModifier.PartModifier mod = entity == null ? null
                    : AwakenedAnimations.thirdPersonModifier(PARTS[i].libName, entity, frame.partialTick());
            if (mod != null) {
                // Modifier rotations are already in radians and are added on top of the clip or
                // current rotation.
                x += mod.rotation().x();
                y += mod.rotation().y();
                z += mod.rotation().z();
                over = true;
            }
            // Bones neither overridden now nor in the snapshot are left as they are. A bone
            // overridden only before blends back to its current rotation.
            if (w < 1f && (over || m.fromOver[i])) {
                // The from side: a captured clip/modifier rotation, or vanilla if that bone had none.
                float fx = m.fromOver[i] ? m.fromPart[i][0] : part.xRot;
                float fy = m.fromOver[i] ? m.fromPart[i][1] : part.yRot;
                float fz = m.fromOver[i] ? m.fromPart[i][2] : part.zRot;
                x = Mth.lerp(w, fx, x);
                y = Mth.lerp(w, fy, y);
                z = Mth.lerp(w, fz, z);
                over = true;
            }
            part.xRot = x;
            part.yRot = y;
            part.zRot = z;
            // Recorded for the snapshot of the next blend.
            m.lastPart[i][0] = x;
            m.lastPart[i][1] = y;
            m.lastPart[i][2] = z;
            m.lastOver[i] = over;
        }
    }

    @Nullable
    private static LivingEntity living(int id) {
        Minecraft mc = Minecraft.getInstance();
        Entity e = mc.level == null ? null : mc.level.getEntity(id);
        return e instanceof LivingEntity living ? living : null;
    }

    /** Adds a rotation given in degrees onto the part's current rotation. */
    public static void add(ModelPart part, float xDeg, float yDeg, float zDeg) {
        part.xRot += xDeg * Mth.DEG_TO_RAD;
        part.yRot += yDeg * Mth.DEG_TO_RAD;
        part.zRot += zDeg * Mth.DEG_TO_RAD;
    }

    private static ModelPart part(HumanoidModel<?> model, NpcClipLibrary.Bone bone) {
        return switch (bone) {
            case HEAD -> model.head;
            // BODY and TORSO both resolve to the model's body part.
            case BODY, TORSO -> model.body;
            case RIGHT_ARM -> model.rightArm;
            case LEFT_ARM -> model.leftArm;
            case RIGHT_LEG -> model.rightLeg;
            case LEFT_LEG -> model.leftLeg;
        };
    }
}
