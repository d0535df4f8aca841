package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/** Stand-in for Brigadier's CommandDispatcher: a command tree that parses and runs typed lines. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContext<>(source, command.getString(), new LinkedHashMap<>(), new ArrayList<>(), null));
    }

    /** Tries the node's children (literals first); the first complete parse wins, else the one that got furthest. */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> context) {
        ParseResults<S> best = null;
        CommandSyntaxException error = null;
        int start = original.getCursor();
        List<CommandNode<S>> children = new ArrayList<>(node.getChildren());
        children.sort(Comparator.comparing(c -> !(c instanceof LiteralCommandNode)));
        for (CommandNode<S> child : children) {
            if (!child.canUse(context.getSource())) continue;
            CommandContext<S> ctx = context.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, ctx);
                if (reader.canRead() && reader.peek() != ' ') throw reader.error("Expected whitespace to end one argument, but found trailing data");
            } catch (CommandSyntaxException | RuntimeException e) {
                error = e instanceof CommandSyntaxException c ? c : reader.error(String.valueOf(e.getMessage()));
                continue;
            }
            ctx.getNodes().add(new ParsedCommandNode<>(child, new StringRange(start, reader.getCursor())));
            ctx.setCommand(child.getCommand());
            ParseResults<S> result;
            // Skips one separator and goes down a level even when nothing follows it, so a line
            // ending in a space can still parse as complete; real Brigadier goes down only when
            // two more characters remain (one with a redirect), and otherwise leaves the space
            // unread and fails with an incorrect argument.
            if (reader.canRead()) {
                reader.skip();
                result = parseNodes(child.getRedirect() != null ? child.getRedirect() : child, reader, ctx);
            } else {
                result = new ParseResults<>(ctx, reader, null);
            }
            // Real Brigadier instead gathers every child's result and ranks them, fully read and
            // error-free first, rather than stopping at the first complete one.
            if (result.isComplete()) return result;
            if (best == null || result.getReader().getCursor() > best.getReader().getCursor()) best = result;
        }
        return best != null ? best : new ParseResults<>(context, original, error);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        CommandContext<S> context = parse.getContext();
        if (reader.canRead() || parse.getException() != null) {
            if (context.getNodes().isEmpty()) throw new CommandSyntaxException(() -> "Unknown command", reader.getString(), reader.getCursor());
            if (parse.getException() != null) throw parse.getException();
            throw new CommandSyntaxException(() -> "Incorrect argument for command", reader.getString(), reader.getCursor());
        }
        if (context.getCommand() == null) throw new CommandSyntaxException(() -> "Unknown or incomplete command", reader.getString(), reader.getCursor());
        return context.getCommand().run(context);
    }
}
