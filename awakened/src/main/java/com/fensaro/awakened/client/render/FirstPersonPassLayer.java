package com.fensaro.awakened.client.render;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * A player render layer that also runs in the animation library's first-person pass, where only the layers that
 * ask for it are drawn.
 */
public interface FirstPersonPassLayer {

    /** Whether this layer has something to draw in the first-person pass for {@code state}. */
    boolean showsInFirstPerson(AvatarRenderState state);
}
