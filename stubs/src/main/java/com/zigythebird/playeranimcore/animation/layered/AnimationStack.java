package com.zigythebird.playeranimcore.animation.layered;

import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Stand-in for com.zigythebird.playeranimcore.animation.layered.AnimationStack: layers applied in priority order (low first). */
public class AnimationStack implements IAnimation {
    private final List<Layer> layers = new ArrayList<>();

    public void addAnimLayer(int priority, IAnimation animation) {
        layers.add(new Layer(priority, animation));
        layers.sort(Comparator.comparingInt(Layer::priority));
    }

    public boolean removeLayer(IAnimation animation) {
        return layers.removeIf(l -> l.animation == animation);
    }

    @Override
    public boolean isActive() {
        for (Layer l : layers) if (l.animation.isActive()) return true;
        return false;
    }

    @Override
    public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
        for (Layer l : layers) if (l.animation.isActive()) bone = l.animation.get3DTransform(bone);
        return bone;
    }

    /** The mode of the highest-priority active layer that sets one. */
    @Override
    public FirstPersonMode getFirstPersonMode() {
        for (int i = layers.size() - 1; i >= 0; i--) {
            IAnimation a = layers.get(i).animation;
            if (a.isActive() && a.getFirstPersonMode() != FirstPersonMode.NONE) return a.getFirstPersonMode();
        }
        return FirstPersonMode.NONE;
    }

    private record Layer(int priority, IAnimation animation) {
    }
}
