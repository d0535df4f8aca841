package com.mojang.brigadier.builder;

/** Stand-in for com.mojang.brigadier.builder.RequiredArgumentBuilder, the host's class of that name: only what the mod calls. */
public class RequiredArgumentBuilder {
}
