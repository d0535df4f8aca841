package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.layered.AnimationStack;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

/** Stand-in for com.zigythebird.playeranim.animation.AvatarAnimManager: one avatar's animation layers, also reachable by id. */
public class AvatarAnimManager extends AnimationStack {
    private final Map<Identifier, IAnimation> byId = new HashMap<>();

    public AvatarAnimManager(Avatar avatar) {
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.prepareAnimations(avatar, this);
    }

    public void addAnimLayer(Identifier id, int priority, IAnimation animation) {
        IAnimation old = byId.put(id, animation);
        if (old != null) removeLayer(old);
        addAnimLayer(priority, animation);
    }

    public IAnimation getLayer(Identifier id) {
        return byId.get(id);
    }
}
