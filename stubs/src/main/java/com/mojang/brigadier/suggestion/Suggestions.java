package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for Brigadier's Suggestions: the suggestions for one spot of a command line. */
public class Suggestions {
    private final StringRange range;
    private final List<Suggestion> list;

    public Suggestions(StringRange range, List<Suggestion> list) {
        this.range = range;
        this.list = list;
    }

    /**
     * Keeps duplicates and each suggestion's own range; Brigadier drops repeats and widens every
     * suggestion to the merged range.
     */
    public static Suggestions merge(String command, Collection<Suggestions> all) {
        List<Suggestion> out = new ArrayList<>();
        int start = command.length();
        for (Suggestions s : all) {
            out.addAll(s.list);
            if (!s.list.isEmpty()) start = Math.min(start, s.range.getStart());
        }
        out.sort((a, b) -> a.getText().compareToIgnoreCase(b.getText()));
        return new Suggestions(new StringRange(start, command.length()), out);
    }
}
