package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;

/** Stand-in for Brigadier's ArgumentCommandNode: a named value read by an argument type. */
public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) {
        super(command, requirement, redirect);
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }
    public ArgumentType<T> getType() { return type; }

    public void parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
        // Stores the bare value; Brigadier also keeps the value's cursor range and records this
        // node in the context.
        context.withArgument(name, type.parse(reader));
    }
}
