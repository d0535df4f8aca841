package com.zigythebird.playeranim.api;

import com.zigythebird.playeranim.animation.AvatarAnimManager;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

/** Stand-in for com.zigythebird.playeranim.api.PlayerAnimationFactory: layer factories by id and priority, applied to each new avatar. */
public class PlayerAnimationFactory {
    public static final PlayerAnimationFactory ANIMATION_DATA_FACTORY = new PlayerAnimationFactory();
    private final Map<Identifier, Entry> factories = new LinkedHashMap<>();

    public void registerFactory(Identifier id, int priority, Function<Avatar, IAnimation> factory) {
        factories.put(id, new Entry(priority, factory));
    }

    /** Creates every registered layer for {@code avatar} and adds it to {@code manager}. */
    public void prepareAnimations(Avatar avatar, AvatarAnimManager manager) {
        factories.forEach((id, e) -> {
            IAnimation layer = e.factory.apply(avatar);
            if (layer != null) manager.addAnimLayer(id, e.priority, layer);
        });
    }

    private record Entry(int priority, Function<Avatar, IAnimation> factory) {
    }
}
