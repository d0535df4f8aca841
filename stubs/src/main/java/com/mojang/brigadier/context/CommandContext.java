package com.mojang.brigadier.context;

/** Stand-in for com.mojang.brigadier.context.CommandContext, the host's class of that name: only what the mod calls. */
public class CommandContext<T> {
}
