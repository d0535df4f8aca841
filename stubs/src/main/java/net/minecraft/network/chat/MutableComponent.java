/*
 * Translations resolve from a map built once from the mod's language file over a few game keys,
 * not from the game's full English file, so other game keys read as their fallback or the key
 * itself; missing item, block and entity keys instead get a name built from the key's path.
 */
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
        String pattern = Lang.MAP.getOrDefault(key, fallback != null ? fallback : Lang.vanillaName(key));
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

    /** The mod's English language file, read once, over the game's English for the few vanilla keys the mod shows. */
    private static final class Lang {
        private static final Map<String, String> VANILLA = Map.ofEntries(Map.entry("gui.cancel", "Cancel"), Map.entry("gui.done", "Done"),
                Map.entry("chat.type.advancement.task", "%s has made the advancement %s"),
                Map.entry("block.minecraft.air", "Air"), Map.entry("color.minecraft.white", "White"), Map.entry("color.minecraft.orange", "Orange"),
                Map.entry("color.minecraft.magenta", "Magenta"), Map.entry("color.minecraft.light_blue", "Light Blue"),
                Map.entry("color.minecraft.yellow", "Yellow"), Map.entry("color.minecraft.lime", "Lime"), Map.entry("color.minecraft.pink", "Pink"),
                Map.entry("color.minecraft.gray", "Gray"), Map.entry("color.minecraft.light_gray", "Light Gray"), Map.entry("color.minecraft.cyan", "Cyan"),
                Map.entry("color.minecraft.purple", "Purple"), Map.entry("color.minecraft.blue", "Blue"), Map.entry("color.minecraft.brown", "Brown"),
                Map.entry("color.minecraft.green", "Green"), Map.entry("color.minecraft.red", "Red"), Map.entry("color.minecraft.black", "Black"));
        private static final Pattern VANILLA_KEY = Pattern.compile("(?:item|block|entity)\\.minecraft\\.([a-z0-9_]+)");
        static final Map<String, String> MAP = load();

        /** The game's English name of one of its items, blocks or entities ("item.minecraft.golden_carrot" reads "Golden Carrot"); any other key as it is. */
        static String vanillaName(String key) {
            Matcher m = VANILLA_KEY.matcher(key);
            if (!m.matches()) return key;
            StringBuilder sb = new StringBuilder();
            // Each underscore-separated word is capitalised and joined by spaces, so
            // "entity.minecraft.iron_golem" gives "Iron Golem"; the game reads such names from its
            // language file instead.
            for (String w : m.group(1).split("_")) sb.append(sb.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
            return sb.toString();
        }

        private static Map<String, String> load() {
            Map<String, String> all = new HashMap<>(VANILLA);
            try (InputStream in = MutableComponent.class.getClassLoader().getResourceAsStream("assets/awakened/lang/en_us.json")) {
                if (in == null) return all;
                Map<String, String> m = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() {}.getType());
                if (m != null) all.putAll(m);
            } catch (Exception e) {
                // The mod's file is unreadable: only the game's keys resolve.
            }
            return all;
        }
    }
}
