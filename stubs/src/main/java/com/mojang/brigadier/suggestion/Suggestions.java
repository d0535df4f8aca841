package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Stand-in for Brigadier's Suggestions: the suggestions for one spot of a command line. */
public class Suggestions {
    private final StringRange range;
    private final List<Suggestion> list;

    public Suggestions(StringRange range, List<Suggestion> list) {
        this.range = range;
        this.list = list;
    }

    public StringRange getRange() { return range; }
    public List<Suggestion> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(StringRange.at(0), List.of()));
    }

    public static Suggestions merge(String command, Collection<Suggestions> all) {
        List<Suggestion> out = new ArrayList<>();
        int start = command.length();
        for (Suggestions s : all) {
            out.addAll(s.list);
            if (!s.isEmpty()) start = Math.min(start, s.range.getStart());
        }
        out.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(new StringRange(start, command.length()), out);
    }
}
