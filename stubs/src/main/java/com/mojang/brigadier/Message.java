package com.mojang.brigadier;

/** Stand-in for Brigadier's Message: a text shown to the user (an error or a tooltip). */
@FunctionalInterface
public interface Message {
    String getString();
}
