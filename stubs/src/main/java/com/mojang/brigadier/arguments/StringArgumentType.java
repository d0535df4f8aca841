package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Brigadier's StringArgumentType: one word or the rest of the line. */
public class StringArgumentType implements ArgumentType<String> {
    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    public static StringArgumentType word() { return new StringArgumentType(StringType.SINGLE_WORD); }
    public static StringArgumentType greedyString() { return new StringArgumentType(StringType.GREEDY_PHRASE); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return switch (type) {
            case SINGLE_WORD -> reader.readUnquotedString();
            case GREEDY_PHRASE -> {
                String rest = reader.getRemaining();
                reader.setCursor(reader.getTotalLength());
                yield rest;
            }
        };
    }

    /**
     * Lacks the real QUOTABLE_PHRASE kind, so quoted strings cannot be read here.
     */
    public enum StringType { SINGLE_WORD, GREEDY_PHRASE }
}
