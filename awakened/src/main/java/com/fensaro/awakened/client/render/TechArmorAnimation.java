package com.fensaro.awakened.client.render;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimation;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The Exosavant suit's open/close clips, baked per model tree against {@link ExosavantSuitModel}'s bones.
 * Each open clip runs from rest to the open pose and holds it; its close clip runs back to rest.
 */
public final class TechArmorAnimation {
    private TechArmorAnimation() {}

    /** One bone's travel: channel target and the open pose (degrees or model pixels). */
    private record Track(String bone, AnimationChannel.Target target, Vector3fc open) {}

    private static Track turn(String bone, float x, float y, float z) {
        return new Track(bone, AnimationChannel.Targets.ROTATION, KeyframeAnimations.degreeVec(x, y, z));
    }

    private static Track move(String bone, float x, float y, float z) {
        return new Track(bone, AnimationChannel.Targets.POSITION, KeyframeAnimations.posVec(x, y, z));
    }

    /** A clip of {@code seconds} taking every track from rest to open ({@code opening}) or back. */
    private static AnimationDefinition clip(float seconds, boolean opening, Track... tracks) {
        AnimationDefinition.Builder b = AnimationDefinition.Builder.withLength(seconds);
        Vector3fc rest = new Vector3f();
        for (Track t : tracks) {
            b.addAnimation(t.bone(), new AnimationChannel(t.target(),
                    new Keyframe(0F, opening ? rest : t.open(), AnimationChannel.Interpolations.CATMULLROM),
                    new Keyframe(seconds, opening ? t.open() : rest, AnimationChannel.Interpolations.CATMULLROM)));
        }
        return b.build();
    }

    // Positions are y-up: the layer's unflip keeps an animated "up" pointing up on the seated suit.
    /** The boot nozzles drop out of the soles. */
    private static final Track[] THRUSTERS = { move("LeftNozzle", 0F, -1.5F, 0F), move("RightNozzle", 0F, -1.5F, 0F) };
    /** The shoulder pods rise out of the back plate and tilt forward. */
    private static final Track[] BARRAGE = {
            move("LeftPod", 0F, 3F, 0F), turn("LeftPod", -35F, 0F, 0F),
            move("RightPod", 0F, 3F, 0F), turn("RightPod", -35F, 0F, 0F) };
    /** The cannon, folded along the forearm, swings over to point past the fist. */
    private static final Track[] HAND_CANNON = { turn("Cannon", 180F, 0F, 0F), move("Cannon", 0F, 0F, -1F) };
    /** The visor hinges up off the face. */
    private static final Track[] HELMET = { turn("Visor", -110F, 0F, 0F) };

    // The clips, named as the suit layers call them (Clip.bake(root), Clip.lengthInSeconds()).
    public static final AnimationDefinition ThrustersOpen = clip(0.4F, true, THRUSTERS);
    public static final AnimationDefinition ThrustersClose = clip(0.4F, false, THRUSTERS);
    public static final AnimationDefinition BarrageStart = clip(0.6F, true, BARRAGE);
    public static final AnimationDefinition BarrageEnd = clip(0.5F, false, BARRAGE);
    public static final AnimationDefinition HandCannonOpen = clip(0.5F, true, HAND_CANNON);
    public static final AnimationDefinition HandCannonClose = clip(0.4F, false, HAND_CANNON);
    public static final AnimationDefinition HelmetOpen = clip(0.45F, true, HELMET);
    public static final AnimationDefinition HelmetClose = clip(0.45F, false, HELMET);
}
