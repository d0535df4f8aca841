package com.fensaro.awakened.client.npc;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;

/**
 * The shared state for one NPC render frame: which clip owns the display, its own age, and the
 * render age everything else runs on. Built once per frame by {@link NpcPose}.
 */
public record NpcPoseFrame(
        @Nullable Identifier clip,  // the clip driving the display right now, null = the idle
        float clipAge,              // ticks into that clip
        float ageInTicks,           // the render age everything but the clip is pinned to
        float partialTick,
        float mood,                 // eased mood level
        int entityId,               // key for the per-entity pose memory
        float[] root                // root rig: rx, ry, rz (deg), ox, oy, oz (px); all-zero = no change
) {
}
