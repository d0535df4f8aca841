package com.mojang.serialization;

/** Stand-in for com.mojang.serialization.Codec, the host's class of that name: only what the mod calls. */
public class Codec<T> {
}
