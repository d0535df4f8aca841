/*
 * Caches the parsed form of one config string list. The constructor registers accepts as the entry
 * validator and the label as a keyed list with AwakenedConfigs. map() compares the list it gets
 * now, by reference, with the one cached, and re-parses only when they differ. It then swaps in a
 * new immutable Cache record through a volatile field. get and has both go through map(), so any
 * read can trigger a re-parse. accepts and parse both call value(), so an entry that passes
 * validation is also kept by parsing.
 */
package com.fensaro.awakened.core;

import com.fensaro.awakened.Awakened;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * A cache of one config list's parsed {@code key=value} entries. It only re-parses the list when its
 * backing value changes. The parsed map and the raw-value reference it came from are published
 * together, so readers always see a consistent pair.
 *
 * @param <V> the value type read for an affected id
 */
public final class ConfigOverrides<V> {
	public ConfigOverrides(String label, Supplier<List<? extends String>> source, Function<String,V> parser) {
		this.label = label;
		this.source = source;
		this.parser = parser;
		// The fields are assigned first because the registered check calls value(), which needs
		// parser.
		AwakenedConfigs.check(label, this::accepts);
		AwakenedConfigs.keyed(label);
	}

	/** As above, but also lists {@code names} as Tab-completions for entry keys. */
	public ConfigOverrides(String label, Supplier<List<? extends String>> source, Function<String,V> parser,
			Supplier<Stream<String>> names) {
		this(label, source, parser);
		AwakenedConfigs.keyChoices(label, commandSource -> names.get());
	}

	private final String label;
	private final Supplier<List<? extends String>> source;
	private final Function<String,V> parser;
	private record Cache<V>(List<? extends String> raw, Map<String,V> map) {}
	/**
	 * A null raw list means nothing has been parsed yet. If source ever returns null, the
	 * reference check matches it and the empty map stays in use.
	 */
	private volatile Cache<V> cache = new Cache<>(null, Map.of());

	/** Whether {@code entry} parses cleanly: a non-blank id and a {@code =} followed by a value in
	 *  this list's syntax. */
	public boolean accepts(String entry) {
		int split = entry.indexOf('=');
		// Examples: "x=1" passes. "=1" fails because split is 0. " =1" fails because its id is
		// blank. "x=abc" fails when the parser throws NumberFormatException.
		return split > 0 && !entry.substring(0, split).isBlank() && value(entry, split) != null;
	}

	/** The parsed entries, re-read only when the underlying value has changed. Never {@code null}. */
	public Map<String,V> map() {
		var raw = source.get();
		var current = cache;
		// This is a reference check, not equals, so the same list object is never parsed twice.
		// Two threads may both parse, but each publishes a whole Cache, so raw and map always
		// match. Map.copyOf makes the result immutable; parse never stores a null value, which
		// copyOf would reject.
		if (raw != current.raw) cache = current = new Cache<>(raw, Map.copyOf(parse(raw)));
		return current.map;
	}

	/** The value for {@code key}, or {@code fallback} when it has no entry. */
	public V get(String key, V fallback) {
		// A null key returns fallback without touching the cache.
		return key == null ? fallback : map().getOrDefault(key, fallback);
	}

	/** Whether {@code key} has an override at all. */
	public boolean has(String key) {
		return map().containsKey(key);
	}

	/** Parses every {@code key=value} line; a malformed entry is skipped with a warning, so one bad
	 *  line cannot take the rest with it. */
	private Map<String,V> parse(List<? extends String> raw) {
		var map = new HashMap<String,V>();
		for (String entry : raw) {
			int split = entry.indexOf('=');
			if (split <= 0) { warn(entry); continue; }
			V value = value(entry, split);
			if (value == null) { warn(entry); continue; }
			// The key is trimmed, so "x = 2" is stored under "x". If the same key appears twice,
			// the later line wins.
			map.put(entry.substring(0, split).trim(), value);
		}
		return map;
	}

	/** The value after the '=', parsed in this list's syntax, or {@code null} when it is not a valid number. */
	private V value(String entry, int split) {
		try {
			// Only NumberFormatException is turned into a rejection; any other exception from
			// parser propagates to the caller of accepts or map().
			return parser.apply(entry.substring(split + 1).trim());
		} catch (NumberFormatException malformed) {
			return null;
		}
	}

	private void warn(String entry) {
		Awakened.LOGGER.warn("Ignoring malformed {} config entry '{}'", label, entry);
	}
}
