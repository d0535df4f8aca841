package com.fensaro.awakened.client.render.limitless;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * A variant's visual layer, drawn from a cue each frame.
 */
public interface LimitlessLook<Cue> {

    /** Draw this frame: read {@code cue}, emit meshes into {@code frame}. */
    void draw(LimitlessFrame frame, Cue cue, float partialTick);

    /** Per tick update. Usually empty. */
    default void tick(ClientLevel level, Cue cue, int age) {}
}
