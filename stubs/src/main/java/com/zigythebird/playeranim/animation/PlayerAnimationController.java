package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for com.zigythebird.playeranim.animation.PlayerAnimationController: a layer that plays one clip
 * at a time. It keeps which clip plays and whether it is held; the stand-in has no clip
 * data, so a clip runs until stopped. Modifiers apply while a clip plays.
 */
public class PlayerAnimationController implements IAnimation {
    private final List<IAnimation> modifiers = new ArrayList<>();
    private Identifier clip;
    private boolean held;
    private FirstPersonMode firstPersonMode = FirstPersonMode.NONE;

    public void triggerAnimation(Identifier clip, float startTick) {
        this.clip = clip;
        this.held = false;
    }

    public void stop() {
        clip = null;
        held = false;
    }

    public boolean isHeld() {
        return held;
    }

    public void setHeld(boolean held) {
        this.held = held;
    }

    public void addModifier(IAnimation modifier) {
        modifiers.add(modifier);
    }

    public void setFirstPersonMode(FirstPersonMode mode) {
        firstPersonMode = mode;
    }

    @Override
    public FirstPersonMode getFirstPersonMode() {
        return firstPersonMode;
    }

    @Override
    public boolean isActive() {
        return clip != null;
    }

    @Override
    public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
        for (IAnimation m : modifiers) if (m.isActive()) bone = m.get3DTransform(bone);
        return bone;
    }
}
