package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Stand-in for net.minecraft.client.StringSplitter: wraps plain text at a fixed character width. */
public class StringSplitter {
    private final int charWidth;

    public StringSplitter(int charWidth) { this.charWidth = charWidth; }

    /**
     * Ignores style and gives every character one width, while the client measures each glyph.
     */
    public List<FormattedText> splitLines(FormattedText text, int width, Style style) {
        List<FormattedText> out = new ArrayList<>();
        int max = Math.max(1, width / charWidth);
        for (String para : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                if (line.length() > 0 && line.length() + 1 + word.length() > max) {
                    out.add(Component.literal(line.toString()));
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            out.add(Component.literal(line.toString()));
        }
        return out;
    }
}
