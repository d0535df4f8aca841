package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

/** Stand-in for Brigadier's Suggestion: a text to put over a range of the command line. */
public record Suggestion(StringRange range, String text) {
    public String getText() { return text; }
}
