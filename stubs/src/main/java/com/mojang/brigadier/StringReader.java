package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Function;
import java.util.function.IntPredicate;

/** Stand-in for Brigadier's StringReader: a cursor over a command line that argument types read from. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public int getTotalLength() { return string.length(); }
    public String getRemaining() { return string.substring(cursor); }
    public boolean canRead(int length) { return cursor + length <= string.length(); }
    public boolean canRead() { return canRead(1); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }

    public CommandSyntaxException error(String message) {
        return new SimpleCommandExceptionType(() -> message).createWithContext(this);
    }

    private String readWhile(IntPredicate ok) {
        int start = cursor;
        while (canRead() && ok.test(peek())) skip();
        return string.substring(start, cursor);
    }

    /**
     * An empty number reaches parse here and fails as Invalid with ''; real Brigadier reports
     * Expected integer or Expected double instead.
     */
    private <N> N readNumber(Function<String, N> parse, String kind) throws CommandSyntaxException {
        int start = cursor;
        String s = readWhile(c -> c >= '0' && c <= '9' || c == '.' || c == '-');
        try {
            return parse.apply(s);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Invalid " + kind + " '" + s + "'");
        }
    }

    public int readInt() throws CommandSyntaxException {
        return readNumber(Integer::parseInt, "integer");
    }

    public double readDouble() throws CommandSyntaxException {
        return readNumber(Double::parseDouble, "double");
    }

    public String readUnquotedString() {
        return readWhile(c -> c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+');
    }
}
