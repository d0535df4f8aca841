package com.mojang.brigadier.suggestion;

/** Stand-in for com.mojang.brigadier.suggestion.SuggestionProvider, the host's class of that name: only what the mod calls. */
public class SuggestionProvider<T> {
}
