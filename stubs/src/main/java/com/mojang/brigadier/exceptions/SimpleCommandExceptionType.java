package com.mojang.brigadier.exceptions;

/** Stand-in for com.mojang.brigadier.exceptions.SimpleCommandExceptionType, the host's class of that name: only what the mod calls. */
public class SimpleCommandExceptionType {
}
