package com.mojang.brigadier;

/** Stand-in for com.mojang.brigadier.CommandDispatcher, the host's class of that name: only what the mod calls. */
public class CommandDispatcher<T> {
}
