package com.mojang.brigadier.context;

/** Stand-in for com.mojang.brigadier.context.ParsedCommandNode, the host's class of that name: only what the mod calls. */
public class ParsedCommandNode<T> {
}
