package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** Stand-in for Brigadier's CommandSyntaxException: a command line that does not parse, or a command that refuses to run. */
public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        // Shows all of the input before the cursor; Brigadier shows only the last ten characters
        // before it, led by "..." when text was cut.
        return input == null || cursor < 0 ? message.getString() : message.getString() + " at position " + cursor + ": " + input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]";
    }

    public Message getRawMessage() { return message; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}
