package com.mojang.brigadier.arguments;

/** Stand-in for com.mojang.brigadier.arguments.DoubleArgumentType, the host's class of that name: only what the mod calls. */
public class DoubleArgumentType {
}
