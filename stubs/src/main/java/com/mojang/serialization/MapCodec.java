package com.mojang.serialization;

/** Stand-in for com.mojang.serialization.MapCodec, the host's class of that name: only what the mod calls. */
public class MapCodec<T> {
}
