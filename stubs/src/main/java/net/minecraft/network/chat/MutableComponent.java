package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;

/**
 * Stand-in for net.minecraft.network.chat.MutableComponent: literal text, or a translation key with arguments
 * (resolved against assets/awakened/lang/en_us.json on the class path; a missing key reads as the fallback or key).
 */
public class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? new Object[0] : args;
    }

    public MutableComponent append(String s) { return append(Component.literal(s)); }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent setStyle(Style s) {
        style = s;
        return this;
    }

    public MutableComponent withStyle(Style s) { return setStyle(s); }
    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting f : formats) style = style.applyFormat(f);
        return this;
    }

    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override public Style getStyle() { return style; }

    @Override public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, fallback, args).setStyle(style);
        c.siblings.addAll(siblings);
        return c;
    }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(text != null ? text : resolve());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    private String resolve() {
        String pattern = Lang.MAP.getOrDefault(key, fallback != null ? fallback : key);
        Matcher m = ARG.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String rep;
            if (m.group(2).equals("%")) rep = "%";
            else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                rep = i >= 0 && i < args.length ? str(args[i]) : m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String str(Object o) { return o instanceof FormattedText t ? t.getString() : String.valueOf(o); }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key)
                && Objects.equals(fallback, c.fallback) && Arrays.equals(args, c.args) && style.equals(c.style)
                && siblings.equals(c.siblings);
    }

    @Override public int hashCode() { return Objects.hash(text, key, style, siblings); }
    @Override public String toString() { return getString(); }

    /** The mod's English language file, read once. */
    private static final class Lang {
        static final Map<String, String> MAP = load();

        private static Map<String, String> load() {
            try (InputStream in = MutableComponent.class.getClassLoader().getResourceAsStream("assets/awakened/lang/en_us.json")) {
                if (in == null) return Map.of();
                Map<String, String> m = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() {}.getType());
                return m == null ? Map.of() : m;
            } catch (Exception e) {
                return Map.of();
            }
        }
    }
}
