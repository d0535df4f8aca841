package com.zigythebird.playeranimcore.math;

/** Stand-in for com.zigythebird.playeranimcore.math.Vec3f, the host's class of that name: only what the mod calls. */
public class Vec3f {
}
