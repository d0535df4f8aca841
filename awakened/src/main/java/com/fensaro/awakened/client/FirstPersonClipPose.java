package com.fensaro.awakened.client;

import com.fensaro.awakened.client.npc.NpcClipLibrary;
import com.zigythebird.playeranimcore.animation.layered.modifier.AdjustmentModifier;
import com.zigythebird.playeranimcore.math.Vec3f;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * While a registered clip plays in first person, moves each bone driven by its
 * first-person counterpart track onto that track's pose, as an
 * {@link AdjustmentModifier} holding the difference between the two clips at the
 * current clip time. The arms can additionally follow the camera pitch.
 */
public final class FirstPersonClipPose {

    private record Track(Identifier id, float extraFollowDown, float extraFollowUp) {}

    /**
     * Insertion order decides which playing clip is checked first.
     */
    private static final Map<Identifier, Track> TRACKS = new LinkedHashMap<>();
    /**
     * Shared scratch buffers are overwritten on every call, so concurrent calls would corrupt each
     * other's values.
     */
    private static final float[] FP = new float[3];
    private static final float[] AUTHORED = new float[3];
    private static final float[] FP_POS = new float[3];
    private static final float[] AUTHORED_POS = new float[3];

    private FirstPersonClipPose() {
    }

    /** Registers the bone modifier onto the shared pose pass. */
    public static void register() {
        AwakenedAnimations.addPoseModifier(FirstPersonClipPose::bone);
    }

    /** Maps a clip to its first-person counterpart track, with no extra pitch-follow. */
    public static void add(Identifier clip, Identifier firstPersonTrack) {
        add(clip, firstPersonTrack, 0F, 0F);
    }

    /**
     * Maps a clip to its first-person counterpart track.
     *
     * @param extraFollowDown multiplier on the view pitch added to the arms' pitch
     *     while the camera looks down; 0 = no extra follow
     * @param extraFollowUp the same multiplier while the camera looks up
     */
    public static void add(Identifier clip, Identifier firstPersonTrack,
                           float extraFollowDown, float extraFollowUp) {
        TRACKS.put(clip, new Track(firstPersonTrack, extraFollowDown, extraFollowUp));
    }

    private static Optional<AdjustmentModifier.PartModifier> bone(String bone, Entity avatar, boolean firstPerson,
                                     float partialTick) {
        if (!firstPerson || TRACKS.isEmpty()) return Optional.empty();
        NpcClipLibrary.Bone b = NpcClipLibrary.Bone.of(bone);
        if (b == null) return Optional.empty();

        // Only the first registered clip that is playing is considered; the break below ends the
        // loop after it.
        for (Map.Entry<Identifier, Track> e : TRACKS.entrySet()) {
            if (!AwakenedAnimations.isPlaying(avatar.getId(), e.getKey())) continue;

            NpcClipLibrary.Clip fp = NpcClipLibrary.get(e.getValue().id());
            NpcClipLibrary.Clip authored = NpcClipLibrary.get(e.getKey());
            // A negative clip time means there is no usable time, and no adjustment is made.
            float t = AwakenedAnimations.clipSeconds(avatar.getId());
            // Bones that the first-person track does not drive keep the authored pose.
            if (fp != null && authored != null && t >= 0F && fp.drives(b)) {
                fp.rotation(b, t, FP);
                authored.rotation(b, t, AUTHORED);
                fp.position(b, t, FP_POS);
                authored.position(b, t, AUTHORED_POS);
                // The adjustment is the fp pose relative to the authored one, in
                // degrees and blocks. The arms additionally follow the camera pitch,
                // scaled separately for looking down and looking up.
                float follow = 0F;
                if (b == NpcClipLibrary.Bone.RIGHT_ARM
                        || b == NpcClipLibrary.Bone.LEFT_ARM) {
                    // View pitch is positive when looking down. For example, a pitch of 30 with
                    // extraFollowDown 0.5 adds 15 degrees to the arm's X rotation.
                    float look = avatar.getViewXRot(partialTick);
                    follow = look * (look > 0F
                            ? e.getValue().extraFollowDown()
                            : e.getValue().extraFollowUp());
                }
                // The clip rotations are in degrees and converted to radians here; position
                // differences stay in blocks.
                return Optional.of(new AdjustmentModifier.PartModifier(
                        new Vec3f((float) Math.toRadians(FP[0] - AUTHORED[0] + follow),
                                (float) Math.toRadians(FP[1] - AUTHORED[1]),
                                (float) Math.toRadians(FP[2] - AUTHORED[2])),
                        new Vec3f(FP_POS[0] - AUTHORED_POS[0],
                                FP_POS[1] - AUTHORED_POS[1],
                                FP_POS[2] - AUTHORED_POS[2])));
            }
            // Stops at the first playing clip even when it produced no adjustment.
            break;
        }
        return Optional.empty();
    }

}
