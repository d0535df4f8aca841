/*
 * Serves the operator-only config command, reading and writing the listed entries of
 * AwakenedConfigs by dot-key. The single key argument is either a full entry key or a section
 * prefix. show and showSection read values, while change sends writes to set, add or remove. Every
 * write passes through write, which runs the spec's own test, saves through AwakenedConfigs.write
 * and hands the outcome to ConfigFeedback. parse turns typed text into the value's kind, and plain
 * prints values back in a form parse accepts again. Registration must go through
 * register(IEventBus), so that onRegister initializes the config-holding classes before the
 * command tree is built.
 */
package com.fensaro.awakened.core.command;

import com.fensaro.awakened.core.AwakenedConfigs;
import com.fensaro.awakened.core.ChatFx;
import com.fensaro.awakened.core.PowerLimits;
import com.fensaro.awakened.core.progression.AbilityBalance;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /awakened config} — reads and sets any listed config value, by dot-key: <pre>
 * /awakened config                              list the config sections
 * /awakened config &lt;section&gt;                      show the keys grouped under a section
 * /awakened config &lt;key&gt;                          show a value, its default, and its range
 * /awakened config &lt;key&gt; &lt;value&gt;                    set it
 * /awakened config &lt;key&gt; reset                    restore the default
 * /awakened config &lt;list&gt; add &lt;entry&gt;                append to a list
 * /awakened config &lt;list&gt; remove &lt;entry&gt;             drop an entry from a list
 * /awakened config &lt;list&gt; clear                   empty a list
 * </pre>
 *
 * <p>Operator-only.
 */
public final class ConfigCommand {

    /** A config section with more keys than this is shown by its sub-sections instead of key by key. */
    private static final int BIG_SECTION = 10;

    /** The operations a config list accepts besides a whole replacement. */
    private static final List<String> LIST_OPS = List.of("add", "remove", "clear");

    /**
     * Only static members; never instantiated.
     */
    private ConfigCommand() {}

    /** Subscribes command registration on the game bus. */
    public static void register(IEventBus gameBus) {
        // The dispatcher is only reachable through RegisterCommandsEvent, so building the tree
        // waits for that event.
        gameBus.addListener(ConfigCommand::onRegister);
    }

    private static void onRegister(RegisterCommandsEvent event) {
        // Initialize the classes declaring config values so their entries are listed.
        for (Class<?> holder : List.of(AbilityBalance.class, PowerLimits.class)) {
            try {
                // Passing true makes forName run the static initializers even if the class is
                // loaded but not yet initialized. The class literals already prove the classes
                // exist, so the checked exception cannot occur and is rethrown unchecked.
                Class.forName(holder.getName(), true, holder.getClassLoader());
            } catch (ClassNotFoundException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        // Runs after the loop, so every entry declared by the holders is already listed when
        // suggestions and lookups read AwakenedConfigs.
        register(event.getDispatcher());
    }

    /** Key names for {@code <key>}: every key and each of its dotted prefixes, in declaration order. */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_KEYS = (ctx, builder) -> {
        // A LinkedHashSet keeps declaration order and drops prefixes that many keys share.
        Set<String> out = new LinkedHashSet<>();
        for (AwakenedConfigs.Entry entry : AwakenedConfigs.listed()) {
            // Offer each prefix too, so typing "quest" narrows before the dot arrives.
            String key = entry.key();
            // For "quest.reward.xp" the dots sit at 5 and 12, so "quest" and then "quest.reward"
            // are added before the full key; a dot at index 0 or no dot ends the scan, so no empty
            // prefix is offered.
            for (int dot = key.indexOf('.'); dot > 0; dot = key.indexOf('.', dot + 1)) out.add(key.substring(0, dot));
            out.add(key);
        }
        return SharedSuggestionProvider.suggest(out, builder);
    };

    /** Suggestions for {@code <value>}: list operations and entries, legal words, or the default. */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_VALUES = (ctx, builder) -> {
        // The key argument is already parsed here; an unknown key offers nothing rather than
        // failing.
        AwakenedConfigs.Entry entry = AwakenedConfigs.find(key(ctx));
        if (entry == null) return builder.buildFuture();
        // List values get operation and entry suggestions, with their own offsets, instead of one
        // whole value.
        if (isList(entry)) return suggestList(entry, ctx.getSource(), builder);

        // Yes/no values offer on/off and enum values offer their constant names; null means any
        // other kind.
        List<String> allowed = allowedWords(entry);
        if (allowed != null) return SharedSuggestionProvider.suggest(allowed, builder);

        // A number or string is offered as its default, a value to start typing from.
        return SharedSuggestionProvider.suggest(List.of(plain(entry.value().getDefault())), builder);
    };

    /**
     * StringArgumentType.word() accepts dots, so a dotted key is a single argument. The greedy
     * value takes the rest of the line, so "add x" reaches change as one string. Brigadier prefers
     * a matching literal, so a lone "reset" always resets and is never stored as a value.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("awakened")
                .then(Commands.literal("config")
                        .requires(RealisticMovementCommand::isOp)
                        .executes(ctx -> sections(ctx.getSource()))
                        .then(Commands.argument("key", StringArgumentType.word())
                                .suggests(SUGGEST_KEYS)
                                .executes(ctx -> show(ctx.getSource(), key(ctx)))
                                .then(Commands.literal("reset")
                                        .executes(ctx -> reset(ctx.getSource(), key(ctx))))
                                .then(Commands.argument("value", StringArgumentType.greedyString())
                                        .suggests(SUGGEST_VALUES)
                                        .executes(ctx -> change(
                                                ctx.getSource(), key(ctx), StringArgumentType.getString(ctx, "value")))))));
    }

    private static String key(CommandContext<CommandSourceStack> ctx) {
        return StringArgumentType.getString(ctx, "key");
    }

    /** {@code /awakened config} — every distinct first segment, clickable. */
    private static int sections(CommandSourceStack source) {
        // A LinkedHashSet keeps first-seen order and collapses the many keys that share a first
        // segment.
        Set<String> names = new LinkedHashSet<>();
        for (AwakenedConfigs.Entry entry : AwakenedConfigs.listed()) {
            int dot = entry.key().indexOf('.');
            // A key with no dot, or one whose only dot leads, counts as its own section.
            names.add(dot > 0 ? entry.key().substring(0, dot) : entry.key());
        }

        MutableComponent line = Component.empty();
        boolean first = true;
        for (String name : names) {
            if (!first) line.append(", ");
            first = false;
            line.append(openable(name, name));
        }

        source.sendSuccess(
                () -> Component.translatable("commands.awakened.config.sections", line), false);
        // The number of distinct sections becomes the command's result value.
        return names.size();
    }

    /** {@code /awakened config <key>} — value, default, and whatever the spec declares about range or
     *  legal values, plus the file's comment. A section name is routed to {@link #showSection}. */
    private static int show(CommandSourceStack source, String key) {
        // Retired keys are refused before lookup, so the user is pointed at the replacement name.
        if (retired(source, key)) return 0;
        AwakenedConfigs.Entry entry = AwakenedConfigs.find(key);
        // Not an entry: showSection either lists a matching section or reports the key unknown.
        if (entry == null) return showSection(source, key);

        // An unloaded spec has no live value to read, so nothing else is printed.
        if (!loaded(source, entry)) return 0;
        ModConfigSpec.ValueSpec spec = entry.value().getSpec();

        source.sendSuccess(() -> Component.translatable(
                "commands.awakened.config.value",
                        Component.literal(entry.key()).withStyle(ChatFormatting.YELLOW),
                        display(entry.value().get()),
                        plain(entry.value().getDefault())), false);

        // The spec's own constraints. A Range is printed as bounds, otherwise the legal words. A yes/no
        // value is printed as on/off already, so naming its two forms would only repeat it.
        ModConfigSpec.Range<?> range = spec.getRange();
        // Booleans skip the allowed-words line because display already shows their state.
        List<String> allowed = entry.value() instanceof ModConfigSpec.BooleanValue
                ? null : allowedWords(entry);
        // A declared range takes precedence over allowed words; only one constraint line is
        // printed.
        if (range != null) {
            source.sendSuccess(() -> Component.translatable(
                            "commands.awakened.config.range", plain(range.getMin()), plain(range.getMax()))
                    .withStyle(ChatFormatting.GRAY), false);
        } else if (allowed != null) {
            source.sendSuccess(() -> Component.translatable(
                            "commands.awakened.config.allowed", String.join(", ", allowed))
                    .withStyle(ChatFormatting.GRAY), false);
        }

        // The spec's own comment, without the default, range and allowed-value lines.
        String comment = spec.getComment();
        if (comment != null) {
            // A comment such as "Max xp.\n Range: 0 ~ 100" becomes "Max xp.": lines are stripped,
            // blank and repeated-metadata lines dropped, and the rest joined into one chat line.
            String text = comment.lines().map(String::strip)
                    .filter(l -> !l.isEmpty() && !l.startsWith("Default:") && !l.startsWith("Range:")
                            && !l.startsWith("Allowed Values:"))
                    .collect(Collectors.joining(" "));
            if (!text.isEmpty()) {
                source.sendSuccess(() -> Component.literal(text).withStyle(ChatFormatting.GRAY), false);
            }
        }
        // Any shown entry counts as one result, whether or not it had a range or comment.
        return 1;
    }

    /** A section name in place of a key: the section's contents. */
    private static int showSection(CommandSourceStack source, String typed) {
        // sectionName resolves case, so "QUEST" lists the section under its declared name; null
        // means no key starts with it.
        String section = sectionName(typed);
        if (section == null) {
            source.sendFailure(Component.translatable("commands.awakened.config.unknown", typed));
            return 0;
        }

        // The trailing dot keeps "quest" from matching keys under "questline".
        String prefix = section + ".";
        List<AwakenedConfigs.Entry> inside = AwakenedConfigs.listed().stream()
                .filter(e -> e.key().startsWith(prefix)).toList();

        // A big section is listed by the keys sitting directly in it and the sections below,
        // each with a count and openable.
        Map<String, Integer> parts = new LinkedHashMap<>();
        // Keys "quest.a", "quest.reward.xp" and "quest.reward.gold" give direct = [quest.a] and
        // parts = {reward=2}.
        List<AwakenedConfigs.Entry> direct = new java.util.ArrayList<>();
        for (AwakenedConfigs.Entry entry : inside) {
            String rest = entry.key().substring(prefix.length());
            int dot = rest.indexOf('.');
            // Only a dot after at least one character marks a sub-section; the count merges per
            // first segment.
            if (dot > 0) parts.merge(rest.substring(0, dot), 1, Integer::sum);
            else direct.add(entry);
        }
        // Grouping needs more than BIG_SECTION keys and at least one sub-section; otherwise every
        // key is listed flat by its path relative to the section.
        boolean grouped = inside.size() > BIG_SECTION && !parts.isEmpty();

        source.sendSuccess(() -> Component.translatable(
                        grouped ? "commands.awakened.config.section_parts" : "commands.awakened.config.section",
                        Component.literal(section).withStyle(ChatFormatting.YELLOW)),
                false);

        for (AwakenedConfigs.Entry entry : grouped ? direct : inside) {
            // An unloaded config shows "?" per key rather than failing the whole listing; the
            // value is built outside the lambda.
            Component value = entry.spec().isLoaded() ? display(entry.value().get()) : Component.literal("?");
            source.sendSuccess(() -> Component.literal("  ")
                    .append(fillable(entry.key().substring(prefix.length()), entry.key()))
                    .append(" = ").append(value), false);
        }

        if (grouped) {
            // Each sub-section line runs the command for its full prefix when clicked and shows
            // how many keys it holds.
            parts.forEach((part, count) -> source.sendSuccess(() -> Component.literal("  ")
                    .append(openable(part, prefix + part))
                    .append(Component.translatable("commands.awakened.config.part_size", count)
                            .withStyle(ChatFormatting.GRAY)), false));
        }
        // The result counts every key under the section, nested ones included, even when grouped.
        return inside.size();
    }

    /** Routes a write to a scalar or list operation. */
    private static int change(CommandSourceStack source, String key, String raw) {
        // find has already sent the reason for a retired, unknown, section or unloaded key.
        AwakenedConfigs.Entry entry = find(source, key);
        if (entry == null) return 0;

        // Trimmed once here, so parse and the list operations never see the edge whitespace of the
        // greedy argument.
        String typed = raw.trim();
        if (isList(entry)) {
            // Splitting at most twice keeps the entry whole: "add minecraft:mace=3" gives op "add"
            // and item "minecraft:mace=3". Ops match in any case.
            String[] words = typed.split("\\s+", 2);
            String op = words[0].toLowerCase(Locale.ROOT);
            String item = words.length > 1 ? words[1].trim() : "";

            // A bare add or remove is an operation missing its entry, not an entry itself.
            if (op.equals("clear") && item.isEmpty()) return write(source, entry, new ArrayList<>(), "[]");
            // Anything that is not add or remove, such as a comma list, is a whole replacement
            // handled by set.
            if (op.equals("add") || op.equals("remove")) {
                if (item.isEmpty()) {
                    source.sendFailure(Component.translatable("commands.awakened.config.missing_entry", op));
                    return 0;
                }
                return op.equals("add") ? add(source, entry, item) : remove(source, entry, item);
            }
        }
        // Scalar values always land here, as do list replacements.
        return set(source, entry, typed);
    }

    /** Writes a scalar or a whole replacement list. Each entry of a replacement list is checked too. */
    private static int set(CommandSourceStack source, AwakenedConfigs.Entry entry, String raw) {
        // parse returns null for text of the wrong kind, which invalid explains using the entry's
        // constraints.
        Object parsed = parse(entry, raw);
        if (parsed == null) {
            invalid(source, entry, raw);
            return 0;
        }
        // Each element of a replacement list is checked before anything is saved, so one bad entry
        // aborts the whole write.
        if (parsed instanceof List<?> items) {
            for (Object item : items)
                if (!knownEntry(source, entry.key(), String.valueOf(item))) return 0;
        }
        return write(source, entry, parsed, raw);
    }

    /** Returns a value to its default. */
    private static int reset(CommandSourceStack source, String key) {
        AwakenedConfigs.Entry entry = find(source, key);
        // The default still goes through write, so it is tested, saved and reported like any typed
        // value.
        return entry == null ? 0 : write(source, entry, entry.value().getDefault(), plain(entry.value().getDefault()));
    }

    /**
     * Adds one entry to a list.
     *
     * <p>A list may be of pairs ({@code "minecraft:mace=3"}), where the key ahead of the {@code =}
     * is what an {@code add} replaces. For any list, adding an entry already present is rejected.
     */
    private static int add(CommandSourceStack source, AwakenedConfigs.Entry entry, String item) {
        // Duplicates are matched on the exact string form of the live entries.
        List<String> current = list(entry);
        if (current.contains(item)) {
            source.sendFailure(Component.translatable("commands.awakened.config.list_has", entry.key(), item));
            return 0;
        }
        // knownEntry sends its own failure message.
        if (!knownEntry(source, entry.key(), item)) return 0;
        List<String> next = new ArrayList<>(current);

        // A keyed list takes one value per name, so the new pair replaces whatever the same name had.
        if (AwakenedConfigs.isKeyed(entry.key())) {
            String name = AwakenedConfigs.nameOf(item);
            next.removeIf(e -> name != null && name.equals(AwakenedConfigs.nameOf(e)));
        }
        next.add(item);
        // The item is passed as the shown text, so a spec rejection names the entry just typed.
        return write(source, entry, next, item);
    }

    /** Removes the first entry equal to {@code item}. On a keyed list a bare name removes every pair
     *  with that name. */
    private static int remove(CommandSourceStack source, AwakenedConfigs.Entry entry, String item) {
        // list returns an unmodifiable view, so it is copied before editing.
        List<String> next = new ArrayList<>(list(entry));
        // On a keyed list, "minecraft:mace" with no '=' removes every mace pair. Otherwise
        // List.remove drops only the first exact match.
        boolean byName = AwakenedConfigs.isKeyed(entry.key()) && item.indexOf('=') < 0;
        boolean removed = byName
                ? next.removeIf(e -> item.equals(AwakenedConfigs.nameOf(e)))
                : next.remove(item);
        // Nothing removed means the entry was absent; nothing is saved in that case.
        if (!removed) {
            source.sendFailure(Component.translatable("commands.awakened.config.list_missing", entry.key(), item));
            return 0;
        }
        return write(source, entry, next, item);
    }

    /** Validates, saves, and reports the result. */
    @SuppressWarnings("unchecked")
    private static int write(CommandSourceStack source, AwakenedConfigs.Entry entry, Object value, String shown) {
        // The spec's own check of the value.
        if (!entry.value().getSpec().test(value)) {
            // The spec's test covers ranges and validators, so list edits and resets are held to
            // the same rules as typed values.
            invalid(source, entry, shown);
            return 0;
        }

        // The outcome decides both whether the command stops and which scope line ConfigFeedback
        // prints.
        // The spec's test passed, so the value fits the entry's type and the cast is safe.
        AwakenedConfigs.Saved where = AwakenedConfigs.write(
                (ModConfigSpec.ConfigValue<Object>) entry.value(), value, source.getServer());
        // The "already" message is only built when the value was unchanged.
        if (ConfigFeedback.failed(source, where, () -> Component.translatable(
                "commands.awakened.config.already",
                Component.literal(entry.key()).withStyle(ChatFormatting.YELLOW), display(value)))) return 0;

        // true makes the success visible to other operators and the log; every other message here
        // stays private.
        source.sendSuccess(() -> Component.translatable(
                "commands.awakened.config.set",
                        Component.literal(entry.key()).withStyle(ChatFormatting.YELLOW), display(value)), true);

        // Only the destination of the saved value is reported.
        ConfigFeedback.scope(source, where, entry.value());

        // One value is written per successful command.
        return 1;
    }

    /** Names what the value would need to be. */
    private static void invalid(CommandSourceStack source, AwakenedConfigs.Entry entry, String raw) {
        // The most specific explanation wins: range, then legal words, then number, then keyed
        // pair, then generic. Unlike show, booleans do name on/off here.
        ModConfigSpec.Range<?> range = entry.value().getSpec().getRange();
        List<String> allowed = allowedWords(entry);
        Component message;
        if (range != null) {
            message = Component.translatable("commands.awakened.config.invalid_range",
                    raw, entry.key(), plain(range.getMin()), plain(range.getMax()));
        } else if (allowed != null) {
            message = Component.translatable("commands.awakened.config.invalid_choice",
                    raw, entry.key(), String.join(", ", allowed));
        } else if (entry.value().getDefault() instanceof Number) {
            message = Component.translatable("commands.awakened.config.invalid_number", raw, entry.key());
        } else if (AwakenedConfigs.isKeyed(entry.key())) {
            message = Component.translatable("commands.awakened.config.invalid_pair", raw, entry.key());
        } else {
            message = Component.translatable("commands.awakened.config.invalid", raw, entry.key());
        }

        source.sendFailure(message);
    }

    /** Checks a list entry with the shared validation, explaining a rejection. */
    private static boolean knownEntry(CommandSourceStack source, String key, String item) {
        // The shared validation decides; the rest only picks the message.
        if (AwakenedConfigs.accepts(key, item, source)) return true;

        if (AwakenedConfigs.isKeyed(key)) {
            String name = AwakenedConfigs.nameOf(item);
            // A pair whose name parsed but is unknown is reported by name; a pair that yields no
            // name is reported as malformed.
            boolean unknownName = name != null && !AwakenedConfigs.knownName(key, name, source);
            source.sendFailure(unknownName
                    ? Component.translatable("commands.awakened.config.not_known", name, key)
                    : Component.translatable("commands.awakened.config.invalid_pair", item, key));
            return false;
        }
        // A key with a choice list reports the entry as not known; otherwise the generic invalid
        // message is used.
        boolean hasChoices = AwakenedConfigs.choices(key, source) != null;
        source.sendFailure(Component.translatable(
                hasChoices ? "commands.awakened.config.not_known" : "commands.awakened.config.invalid",
                item,
                key));
        return false;
    }

    /** A retired key: names its replacement and refuses it. */
    private static boolean retired(CommandSourceStack source, String key) {
        // A null replacement means the key is not retired.
        String instead = AwakenedConfigs.replacementOf(key);
        if (instead == null) return false;
        source.sendFailure(Component.translatable("commands.awakened.config.retired", key, instead));
        return true;
    }

    /** Resolves a key, or explains why it is not settable. */
    private static @Nullable AwakenedConfigs.Entry find(CommandSourceStack source, String key) {
        // The checks run in order: retired, then unknown or section, then unloaded; each sends its
        // own failure and yields null.
        if (retired(source, key)) return null;
        AwakenedConfigs.Entry entry = AwakenedConfigs.find(key);
        if (entry == null) {
            // Typing a section where a value is needed gets a hint that it is a section, not a
            // bare "unknown".
            boolean section = sectionName(key) != null;
            source.sendFailure(Component.translatable(
                    section ? "commands.awakened.config.is_section" : "commands.awakened.config.unknown", key));
            return null;
        }
        return loaded(source, entry) ? entry : null;
    }

    /** A config that is not loaded yet can be neither shown nor changed. */
    private static boolean loaded(CommandSourceStack source, AwakenedConfigs.Entry entry) {
        // Reading or writing an unloaded spec is refused.
        if (!entry.spec().isLoaded()) {
            source.sendFailure(Component.translatable("commands.awakened.config.unavailable"));
            return false;
        }
        return true;
    }

    // ---- list suggestions -------------------------------------------------

    /** During {@code add}, offers what can be added; during {@code remove}, offers only entries
     *  present right now; after a comma, offers what can be added next. */
    private static CompletableFuture<Suggestions> suggestList(
            AwakenedConfigs.Entry entry, CommandSourceStack source, SuggestionsBuilder builder) {
        // Matching uses the lower-cased copy, but offsets come from the original text; both have
        // the same length here.
        String typed = builder.getRemaining();
        String lower = typed.toLowerCase(Locale.ROOT);
        for (String op : List.of("add ", "remove ")) {
            if (lower.startsWith(op)) {
                // For "add  min", the op is 4 characters and skipSpaces reaches 5, so suggestions
                // replace only "min" and leave the op typed.
                SuggestionsBuilder after = builder.createOffset(builder.getStart() + skipSpaces(typed, op.length()));
                Stream<String> options = op.equals("add ") ? addable(entry.key(), source)
                        : entry.spec().isLoaded() ? list(entry).stream() : Stream.empty();
                return SharedSuggestionProvider.suggest(options, after);
            }
        }

        // After a comma the user is typing a replacement list: in "a, b" the comma is at 1 and
        // suggestions start at 3.
        int comma = typed.lastIndexOf(',');
        if (comma >= 0) {
            SuggestionsBuilder after = builder.createOffset(builder.getStart() + skipSpaces(typed, comma + 1));
            return SharedSuggestionProvider.suggest(addable(entry.key(), source), after);
        }

        // With nothing matched yet, the operation words are offered alongside the addable entries.
        return SharedSuggestionProvider.suggest(Stream.concat(LIST_OPS.stream(), addable(entry.key(), source)), builder);
    }

    /** What can follow {@code add}: a keyed list's names with {@code =} appended, or the key's choices. */
    private static Stream<String> addable(String key, CommandSourceStack source) {
        // A non-null name stream marks a keyed list; the appended "=" leaves the user to type the
        // value next.
        Stream<String> names = AwakenedConfigs.keyChoices(key, source);
        if (names != null) return names.map(name -> name + "=");
        Stream<String> choices = AwakenedConfigs.choices(key, source);
        return choices == null ? Stream.empty() : choices;
    }

    /**
     * Only plain spaces are skipped; tabs stop the scan.
     */
    private static int skipSpaces(String text, int from) {
        int at = from;
        while (at < text.length() && text.charAt(at) == ' ') at++;
        return at;
    }

    // ---- values -----------------------------------------------------------

    private static boolean isList(AwakenedConfigs.Entry entry) {
        // A value counts as a list when its default is one, whether or not it is loaded.
        return entry.value().getDefault() instanceof List<?>;
    }

    /** The live list, as the bare words used to type entries into it. */
    private static List<String> list(AwakenedConfigs.Entry entry) {
        // Unloaded yields empty; add and remove are only reached after find has confirmed the spec
        // is loaded.
        if (!entry.spec().isLoaded()) return List.of();
        // Elements are compared as String.valueOf forms, the same words typed into add and remove.
        return ((List<?>) entry.value().get()).stream().map(String::valueOf).toList();
    }

    /** The legal words for a yes/no or enum value, or {@code null} for any other value. */
    private static @Nullable List<String> allowedWords(AwakenedConfigs.Entry entry) {
        // Only on/off are advertised, although parse also accepts true/false and yes/no.
        if (entry.value() instanceof ModConfigSpec.BooleanValue) return List.of("on", "off");
        Class<?> clazz = entry.value().getSpec().getClazz();
        // A spec class that is an enum gives its constant names in declaration order.
        if (clazz != null && clazz.isEnum())
            return java.util.stream.Stream.of(clazz.getEnumConstants()).map(c -> ((Enum<?>) c).name()).toList();
        return null;
    }

    /** The exact section name for a prefix typed without a trailing dot: {@code quest} names
     *  {@code quest}, whatever the case typed was in. */
    private static @Nullable String sectionName(String typed) {
        // Matching is case-insensitive and the dot stops "quest" from matching "questline.x". For
        // "QUEST" and key "quest.reward.xp", the first matching key's own casing is returned,
        // "quest".
        String prefix = typed.toLowerCase(Locale.ROOT) + ".";
        for (AwakenedConfigs.Entry entry : AwakenedConfigs.listed()) {
            if (entry.key().toLowerCase(Locale.ROOT).startsWith(prefix)) return entry.key().substring(0, typed.length());
        }
        return null;
    }

    /**
     * Parses text into the value kind {@code value} expects, or {@code null} if it is not one.
     * Lists are replaced wholesale with {@code []}, {@code none}, or a comma-separated inner list,
     * whose elements are trimmed and empty entries removed. Enum-backed values match names
     * case-insensitively, while ordinary strings are used exactly as typed.
     */
    private static @Nullable Object parse(AwakenedConfigs.Entry entry, String raw) {
        ModConfigSpec.ConfigValue<?> value = entry.value();
        try {
            if (value instanceof ModConfigSpec.BooleanValue) {
                // Three spellings each for yes and no, in any case; any other word is null.
                return switch (raw.toLowerCase(Locale.ROOT)) {
                    case "true", "on", "yes" -> true;
                    case "false", "off", "no" -> false;
                    default -> null;
                };
            }
            // Text out of int range, such as "3000000000", throws and becomes null; range limits
            // are checked later by the spec test in write.
            if (value instanceof ModConfigSpec.IntValue) return Integer.parseInt(raw);
            if (value instanceof ModConfigSpec.LongValue) return Long.parseLong(raw);
            if (value instanceof ModConfigSpec.DoubleValue) {
                double number = Double.parseDouble(raw);
                // parseDouble accepts "NaN" and "Infinity"; they are rejected here.
                return Double.isFinite(number) ? number : null;
            }
        } catch (NumberFormatException malformed) {
            return null;
        }

        // Non-numeric kinds are parsed after the try, where no NumberFormatException can arise.
        Class<?> clazz = value.getSpec().getClazz();
        // Enum names match case-insensitively and the constant itself is returned.
        if (clazz != null && clazz.isEnum()) {
            for (Object constant : clazz.getEnumConstants())
                if (((Enum<?>) constant).name().equalsIgnoreCase(raw)) return constant;
            return null;
        }

        if (value.getDefault() instanceof List<?>) {
            // Accept []/none or a comma-separated inner list; the [] is optional.
            String inner = raw.startsWith("[") && raw.endsWith("]") ? raw.substring(1, raw.length() - 1) : raw;
            // "none" in any case means an empty list.
            if (inner.equalsIgnoreCase("none")) inner = "";
            // A mutable copy is returned so the saved list is not an unmodifiable stream result.
            return new java.util.ArrayList<>(java.util.stream.Stream.of(inner.split(","))
                    .map(String::trim).filter(s -> !s.isEmpty()).toList());
        }

        // Strings are kept exactly as typed, already trimmed by change.
        if (value.getDefault() instanceof String) return raw;

        // Any other value kind cannot be typed in and is reported invalid.
        return null;
    }

    // ---- formatting & suggestion builders ----------------------------------

    /** How a value is typed back, so the feedback can be typed again as it stands. */
    private static String plain(Object value) {
        // on/off matches what parse accepts, so echoed feedback can be typed back in.
        if (value instanceof Boolean on) return on ? "on" : "off";
        if (value instanceof Enum<?> constant) return constant.name();
        // Whole doubles print without ".0": 3.0 gives "3". The 1e15 limit keeps longValue exact;
        // larger values keep Double's own form.
        if (value instanceof Double number && number == Math.rint(number) && Math.abs(number) < 1e15)
            return String.valueOf(number.longValue());
        // Prints "[a, b]", which parse turns back into the same list.
        if (value instanceof List<?> list)
            return list.isEmpty() ? "[]" : "[" + String.join(", ",
                    list.stream().map(String::valueOf).toList()) + "]";
        // Numbers, strings and other values use their String.valueOf form.
        return String.valueOf(value);
    }

    private static Component display(Object value) {
        // Booleans use OnOffCommand.state; everything else is the retypeable plain text in green.
        return value instanceof Boolean on
                ? OnOffCommand.state(on)
                : Component.literal(plain(value)).withStyle(ChatFormatting.GREEN);
    }

    /** Clicking a key puts its set command in the chat box, to be completed with a value. */
    private static MutableComponent fillable(String label, String key) {
        // The label is the key relative to its section, but the inserted command uses the full key
        // plus a space, ready for a value.
        return Component.literal(label).withStyle(s -> s
                .withColor(ChatFormatting.YELLOW)
                .withClickEvent(ChatFx.suggestCommand("/awakened config " + key + " "))
                .withHoverEvent(ChatFx.showText(Component.translatable("commands.awakened.config.hover_fill"))));
    }

    /** Clicking a section opens it: it is a command that is meant to be run. */
    private static MutableComponent openable(String label, String section) {
        // The click runs the section view at once instead of only filling the chat box.
        return Component.literal(label).withStyle(s -> s
                .withColor(ChatFormatting.YELLOW)
                .withClickEvent(ChatFx.runCommand("awakened config " + section))
                .withHoverEvent(ChatFx.showText(Component.translatable("commands.awakened.config.hover_open"))));
    }
}
