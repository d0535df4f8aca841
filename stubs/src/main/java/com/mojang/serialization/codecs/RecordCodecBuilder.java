package com.mojang.serialization.codecs;

/** Stand-in for com.mojang.serialization.codecs.RecordCodecBuilder, the host's class of that name: only what the mod calls. */
public class RecordCodecBuilder {
}
