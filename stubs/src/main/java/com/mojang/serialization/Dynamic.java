package com.mojang.serialization;

/** Stand-in for com.mojang.serialization.Dynamic, the host's class of that name: only what the mod calls. */
public class Dynamic<T> {
}
