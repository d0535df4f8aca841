package com.fensaro.awakened.client.music;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.slf4j.Logger;

/**
 * The shared resource loader and host for tempo-authored note patterns. A boss
 * theme score is a set of named {@link NotePattern}s.
 *
 * <p>Two authoring forms. A classic pattern is raw tick-counted {@code
 * [tick, instrument, key, volume]} events, played verbatim. A bar pattern uses
 * {@code "bars"} plus {@code [step, ...]} events on a {@code steps_per_bar}
 * grid; {@link #barPattern} expands it for a given bar length, placing each
 * event by {@code round(step * bar_ticks / steps_per_bar) + bar * bar_ticks}.
 * This class only parses and owns the authored material.
 */
public final class NoteScore {
        private static final Logger LOGGER = LogUtils.getLogger();

        // Instrument names usable in a score, mapped to the note-block sounds.
        private static final Map<String, Holder<SoundEvent>> INSTRUMENTS = new HashMap<>();

        // Steps per authored bar unless the score sets steps_per_bar.
        private static final int DEFAULT_STEPS_PER_BAR = 32;

        // A parsed bar pattern: its bar count and its events as parallel arrays,
        // positions counted in steps from the pattern's start.
        private record Steps(int bars, int[] positions, Holder<SoundEvent>[] instruments, int[] notes,
                        float[] volumes) {}

        static {
                INSTRUMENTS.put("bass", SoundEvents.NOTE_BLOCK_BASS);
                INSTRUMENTS.put("basedrum", SoundEvents.NOTE_BLOCK_BASEDRUM);
                INSTRUMENTS.put("snare", SoundEvents.NOTE_BLOCK_SNARE);
                INSTRUMENTS.put("hat", SoundEvents.NOTE_BLOCK_HAT);
                INSTRUMENTS.put("harp", SoundEvents.NOTE_BLOCK_HARP);
                INSTRUMENTS.put("pling", SoundEvents.NOTE_BLOCK_PLING);
                INSTRUMENTS.put("bell", SoundEvents.NOTE_BLOCK_BELL);
                INSTRUMENTS.put("chime", SoundEvents.NOTE_BLOCK_CHIME);
                INSTRUMENTS.put("bit", SoundEvents.NOTE_BLOCK_BIT);
                INSTRUMENTS.put("iron_xylophone", SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE);
                INSTRUMENTS.put("xylophone", SoundEvents.NOTE_BLOCK_XYLOPHONE);
                INSTRUMENTS.put("didgeridoo", SoundEvents.NOTE_BLOCK_DIDGERIDOO);
                INSTRUMENTS.put("flute", SoundEvents.NOTE_BLOCK_FLUTE);
                INSTRUMENTS.put("guitar", SoundEvents.NOTE_BLOCK_GUITAR);
                INSTRUMENTS.put("banjo", SoundEvents.NOTE_BLOCK_BANJO);
                INSTRUMENTS.put("cow_bell", SoundEvents.NOTE_BLOCK_COW_BELL);
        }

        private static final NotePattern EMPTY = NotePattern.builder(1).build();

        private final String path;
        private final Map<String, NotePattern> patterns = new HashMap<>();
        private final Map<String, Steps> stepPatterns = new HashMap<>();
        private final Map<String, NotePattern> quantized = new HashMap<>();
        private int stepsPerBar = DEFAULT_STEPS_PER_BAR;

        private NoteScore(String path) {
                this.path = path;
        }

        /** Parses {@code assets/awakened/music/<name>.json}; a missing or bad file is logged and yields what was parsed so far. */
        public static NoteScore load(String name) {
                // The leading slash makes the path absolute from the classpath root, not relative
                // to this class's package.
                String path = "/assets/awakened/music/" + name + ".json";
                NoteScore score = new NoteScore(path);

                try (InputStream in = NoteScore.class.getResourceAsStream(path)) {
                        if (in == null) {
                                LOGGER.error("Missing boss theme score {}", path);
                                return score;
                        }
                        // Throws if the root is not a JSON object. The catch below handles it and
                        // returns the empty score.
                        JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        // Clamped to at least 1 because barPattern divides by stepsPerBar and
                        // takes it modulo.
                        if (root.has("steps_per_bar")) score.stepsPerBar = Math.max(1, root.get("steps_per_bar").getAsInt());
                        // A missing "patterns" object or a malformed note aborts the loop.
                        // Patterns stored before the failure stay usable, and the rest are
                        // dropped.
                        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("patterns").entrySet()) {
                                JsonObject json = entry.getValue().getAsJsonObject();
                                // A "bars" key alone picks the form. The two maps are separate, so
                                // a bar pattern is reachable only through barPattern and a classic
                                // one only through pattern.
                                if (json.has("bars")) score.stepPatterns.put(entry.getKey(), parseSteps(json, path));
                                else score.patterns.put(entry.getKey(), parsePattern(json, path));
                        }
                } catch (Exception e) {
                        LOGGER.error("Failed to load boss theme score {}", path, e);
                }

                return score;
        }

        // Classic raw pattern: `path` feeds the unknown-instrument diagnostics.
        private static NotePattern parsePattern(JsonObject json, String path) {
                // Length is clamped to at least 1 so the loop always has a tick. Event ticks are
                // taken as written and not checked against it.
                NotePattern.Builder b = NotePattern.builder(Math.max(1, json.get("length").getAsInt()));
                for (JsonElement element : json.getAsJsonArray("notes")) {
                        JsonArray note = element.getAsJsonArray();
                        // Note arrays are read as [tick, instrument, key, volume]. A shorter array
                        // throws and ends the whole load.
                        String name = note.get(1).getAsString();
                        Holder<SoundEvent> instrument = INSTRUMENTS.get(name);
                        if (instrument == null) {
                                LOGGER.warn("Boss theme score {}: unknown instrument '{}' skipped", path, name);
                                continue;
                        }
                        // Clamped to 0..24, the note-block key range.
                        int semitone = Math.max(0, Math.min(24, note.get(2).getAsInt()));
                        b.add(note.get(0).getAsInt(), instrument, semitone, note.get(3).getAsFloat());
                }
                return b.build();
        }

        // Step events in parallel arrays, trimmed to the notes with a known
        // instrument; expanded per bar length in barPattern.
        private static Steps parseSteps(JsonObject json, String path) {
                JsonArray raw = json.getAsJsonArray("notes");
                int n = raw.size();
                int[] positions = new int[n];
                Holder<SoundEvent>[] instruments = new Holder[n];
                int[] notes = new int[n];
                float[] volumes = new float[n];
                // kept compacts the arrays over skipped notes, and copyOf below trims them to kept
                // entries.
                int kept = 0;
                for (JsonElement element : raw) {
                        JsonArray note = element.getAsJsonArray();
                        String name = note.get(1).getAsString();
                        Holder<SoundEvent> instrument = INSTRUMENTS.get(name);
                        if (instrument == null) {
                                LOGGER.warn("Boss theme score {}: unknown instrument '{}' skipped", path, name);
                                continue;
                        }
                        positions[kept] = note.get(0).getAsInt();
                        instruments[kept] = instrument;
                        notes[kept] = Math.max(0, Math.min(24, note.get(2).getAsInt()));
                        volumes[kept] = note.get(3).getAsFloat();
                        kept++;
                }
                // Bars is clamped to at least 1, so an expanded pattern is never zero ticks long.
                return new Steps(Math.max(1, json.get("bars").getAsInt()),
                                Arrays.copyOf(positions, kept), Arrays.copyOf(instruments, kept),
                                Arrays.copyOf(notes, kept), Arrays.copyOf(volumes, kept));
        }

        /**
         * A bar-grid pattern expanded to {@code barTicks} per bar. Cached per
         * (name, barTicks). An unknown name logs a warning and yields an empty
         * pattern.
         */
        public NotePattern barPattern(String name, int barTicks) {
                int bar = Math.max(1, barTicks);
                // Keyed by the clamped bar length, so barTicks 0 and 1 share one entry.
                String key = name + "@" + bar;
                NotePattern cached = this.quantized.get(key);
                if (cached != null) return cached;

                Steps steps = this.stepPatterns.get(name);
                if (steps == null) {
                        LOGGER.warn("Boss theme score {} has no bar pattern '{}'", this.path, name);
                        // EMPTY is cached under the key so a missing name warns only once per bar
                        // length.
                        this.quantized.put(key, EMPTY);
                        return EMPTY;
                }

                NotePattern.Builder b = NotePattern.builder(steps.bars() * bar);
                for (int i = 0; i < steps.positions().length; i++) {
                        int pos = steps.positions()[i];
                        int barIndex = pos / this.stepsPerBar;
                        int step = pos % this.stepsPerBar;
                        // Start of the bar plus the step's offset, rounded to the nearest tick.
                        int tick = barIndex * bar + (step * bar + this.stepsPerBar / 2) / this.stepsPerBar;
                        b.add(tick, steps.instruments()[i], steps.notes()[i], steps.volumes()[i]);
                }
                NotePattern built = b.build();
                this.quantized.put(key, built);
                return built;
        }

        /**
         * The named pattern, or an empty one (silence rather than a crash) with a
         * warning when a theme references a name its score doesn't define.
         */
        public NotePattern pattern(String name) {
                NotePattern p = this.patterns.get(name);
                if (p == null) {
                        LOGGER.warn("Boss theme score {} has no pattern '{}'", this.path, name);
                        // EMPTY is stored under the missing name so later lookups return it
                        // without warning again.
                        this.patterns.put(name, EMPTY);
                        return EMPTY;
                }
                return p;
        }
}
