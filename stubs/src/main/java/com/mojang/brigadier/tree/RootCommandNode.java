package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

/** Stand-in for Brigadier's RootCommandNode: the nameless top of a command tree. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true, null);
    }

    public String getName() { return ""; }
    public void parse(StringReader reader, CommandContext<S> context) {}
}
