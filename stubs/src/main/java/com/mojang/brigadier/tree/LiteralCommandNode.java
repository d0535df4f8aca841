package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;

/** Stand-in for Brigadier's LiteralCommandNode: a fixed word. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
        super(command, requirement, redirect);
        this.literal = literal;
    }

    public String getName() { return literal; }

    public void parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
        int end = reader.getCursor() + literal.length();
        // Brigadier reports "Expected literal" here, and on a match it also records this node's
        // range, which this stub skips.
        if (!reader.getString().startsWith(literal, reader.getCursor()) || end < reader.getTotalLength() && reader.getString().charAt(end) != ' ') {
            throw reader.error("Unknown or incomplete command, expected '" + literal + "'");
        }
        reader.setCursor(end);
    }
}
