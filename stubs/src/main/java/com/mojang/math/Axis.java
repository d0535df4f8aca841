package com.mojang.math;

/** Stand-in for com.mojang.math.Axis, the host's class of that name: only what the mod calls. */
public class Axis {
}
