package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Stand-in for net.minecraft.util.FormattedCharSequence: a run of styled text (kept as its plain string). */
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";

    String text();

    static FormattedCharSequence forward(String text, Style style) { return () -> text; }

    static FormattedCharSequence composite(FormattedCharSequence a, FormattedCharSequence b) { return () -> a.text() + b.text(); }
}
