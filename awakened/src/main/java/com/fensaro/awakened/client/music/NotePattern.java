package com.fensaro.awakened.client.music;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

/**
 * An immutable, looping pattern of note-events over a fixed tick length, stored
 * as parallel arrays sorted ascending by tick - the layout (together with
 * {@link #cursorFor}) gives a tight scan-forward emit. Returned by
 * {@link NoteScore#pattern}.
 */
public final class NotePattern {
        /** Receives the notes {@link NotePattern#emit} reaches - the player's {@code note}. */
        public interface NoteSink {
                void note(Holder<SoundEvent> instrument, int key, float velocity);
        }

        private final int[] ticks;
        private final Holder<SoundEvent>[] instruments;
        private final int[] notes;
        private final float[] volumes;
        private final int length;

        private NotePattern(int[] ticks, Holder<SoundEvent>[] instruments, int[] notes, float[] volumes, int length) {
                this.ticks = ticks;
                this.instruments = instruments;
                this.notes = notes;
                this.volumes = volumes;
                this.length = length;
        }

        /** The loop length in ticks; a pattern cycles every {@code length()} ticks. */
        public int length() {
                return length;
        }

        /**
         * Emits every event at {@code pos} from {@code cursor} into {@code sink},
         * scaling the stored volume by {@code volMul}. Returns the updated cursor to
         * carry into the next tick; when {@code pos} reaches {@link #length} the caller
         * resets the cursor to 0 so the pattern repeats with no gap.
         */
        public int emit(int pos, int cursor, float volMul, NoteSink sink) {
                // Fires only events whose tick equals pos exactly, so the caller must step pos by
                // one from the cursor's tick. All events sharing a tick go out in the same call.
                // An event tick that pos never reaches (below 0, or at or past length) holds the
                // cursor there and silences every later event.
                while (cursor < ticks.length && ticks[cursor] == pos) {
                        sink.note(instruments[cursor], notes[cursor], volumes[cursor] * volMul);
                        cursor++;
                }
                return cursor;
        }

        /**
         * Index of the first event at or after {@code pos} - the cursor to carry when
         * jumping the position (a resync after a pause or a phase switch), so no
         * elapsed note is replayed.
         */
        public int cursorFor(int pos) {
                // A linear scan from the start. It returns ticks.length when pos is past the last
                // event, so emit then does nothing until the cursor is reset to 0.
                int cursor = 0;
                while (cursor < ticks.length && ticks[cursor] < pos) cursor++;

                return cursor;
        }

        public static Builder builder(int length) {
                return new Builder(length);
        }

        /** Collects unordered note-events, then freezes them into a sorted {@link NotePattern}. */
        public static final class Builder {
                private record Step(int tick, Holder<SoundEvent> instrument, int note, float volume) {}

                private final int length;
                private final List<Step> steps = new ArrayList<>();

                private Builder(int length) {
                        this.length = length;
                }

                public Builder add(int tick, Holder<SoundEvent> instrument, int note, float volume) {
                        this.steps.add(new Step(tick, instrument, note, volume));
                        return this;
                }

                public NotePattern build() {
                        // List.sort is stable, so events on the same tick keep their add order,
                        // and emit plays them in that order.
                        this.steps.sort(Comparator.comparingInt(Step::tick));
                        int n = this.steps.size();
                        int[] ticks = new int[n];
                        // Generic array creation is not allowed, so this is a raw array with an
                        // unchecked assignment.
                        Holder<SoundEvent>[] instruments = new Holder[n];
                        int[] notes = new int[n];
                        float[] volumes = new float[n];
                        for (int i = 0; i < n; i++) {
                                Step s = this.steps.get(i);
                                ticks[i] = s.tick();
                                instruments[i] = s.instrument();
                                notes[i] = s.note();
                                volumes[i] = s.volume();
                        }
                        // Ticks are not checked against length. Build assumes every added tick
                        // lies in 0..length-1.
                        return new NotePattern(ticks, instruments, notes, volumes, this.length);
                }
        }
}
