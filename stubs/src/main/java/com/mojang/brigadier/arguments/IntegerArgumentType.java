package com.mojang.brigadier.arguments;

/** Stand-in for com.mojang.brigadier.arguments.IntegerArgumentType, the host's class of that name: only what the mod calls. */
public class IntegerArgumentType {
}
