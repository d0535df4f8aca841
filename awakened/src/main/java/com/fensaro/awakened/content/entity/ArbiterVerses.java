package com.fensaro.awakened.content.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/** The verse alphabet: eleven verses, each a short sequence of bars.
 *  A song rides its bars' duration — a verse is a pulse of bars at a tier-scaled beat. */
public final class ArbiterVerses {
    public enum Bar {
        WHIP(1), ROOT(1), SWEEP(3), REST(1), VERDICT(2);

        private final int bars;

        Bar(int bars) {
            this.bars = bars;
        }

        /** A sweep's length scales with the tier; every other bar keeps its fixed length. */
        public int bars(int tier) {
            // Tier is clamped into the table, so tier 0 or below reads as tier 1 (3 bars) and tier
            // 3 and above as tier 3 (5 bars).
            return this == SWEEP ? SWEEP_BARS[Mth.clamp(tier - 1, 0, SWEEP_BARS.length - 1)] : bars;
        }
    }

    public record Verse(String id, String name, List<Bar> bars) {}

    public static final Verse V0 = verse("v0", "Verdict", Bar.VERDICT, Bar.WHIP);
    public static final Verse V1 = verse("v1", "Lash, lash, sweep", Bar.WHIP, Bar.WHIP, Bar.SWEEP);
    public static final Verse V2 = verse("v2", "Sweep, lash", Bar.SWEEP, Bar.WHIP);
    public static final Verse V3 = verse("v3", "Lash, rest, lash", Bar.WHIP, Bar.REST, Bar.WHIP);
    public static final Verse V4 = verse("v4", "Roots, lash, sweep", Bar.ROOT, Bar.WHIP, Bar.SWEEP);
    public static final Verse V5 = verse("v5", "Lash, rest, roots", Bar.WHIP, Bar.REST, Bar.ROOT);
    public static final Verse V6 = verse("v6", "Lash, roots, lash, sweep", Bar.WHIP, Bar.ROOT, Bar.WHIP, Bar.SWEEP);
    public static final Verse V7 = verse("v7", "Sweep, roots, lash", Bar.SWEEP, Bar.ROOT, Bar.WHIP);
    public static final Verse V8 = verse("v8", "Roots, lash, roots", Bar.ROOT, Bar.WHIP, Bar.ROOT);
    public static final Verse V9 = verse("v9", "Sweep, roots", Bar.SWEEP, Bar.ROOT);
    public static final Verse V10 = verse("v10", "Roots, sweep, roots", Bar.ROOT, Bar.SWEEP, Bar.ROOT);

    public static final List<Verse> ALL = List.of(V0, V1, V2, V3, V4, V5, V6, V7, V8, V9, V10);

    /** Anti-repeat decks: each tier has its own draw pile, reshuffled when empty. */
    private static final List<List<Verse>> DECKS = List.of(
            List.of(V1, V2, V3),
            List.of(V4, V5, V8, V9),
            List.of(V5, V6, V7, V10));

    /** One bar's beat in ticks, tier-scaled. */
    private static final int[] BAR_TICKS = {80, 64, 48};
    /**
     * Sweep length in bars, per tier. Example: at tier 2 a sweep spans 4 × 64 = 256 ticks.
     */
    private static final int[] SWEEP_BARS = {3, 4, 5};
    /** Idle ticks required before the next bar may fire. */
    public static final int BREATH_MIN = 20;
    /** Ticks before a bar's end at which a seeded or held bar resumes counting. */
    public static final int LEAD_IN = 20;

    private ArbiterVerses() {}

    private static Verse verse(String id, String name, Bar... bars) {
        return new Verse(id, name, List.of(bars));
    }

    public static int barTicks(int tier) {
        // Clamped like SWEEP_BARS. Tier 1 gives 80 ticks per bar, and any tier of 3 or more gives
        // 48.
        return BAR_TICKS[Mth.clamp(tier - 1, 0, BAR_TICKS.length - 1)];
    }

    @Nullable
    public static Verse byId(String id) {
        for (Verse verse : ALL) {
            if (verse.id().equals(id)) {
                return verse;
            }
        }
        return null;
    }

    /** One in-flight song. Pure data and pure transitions: the caller drives {@link #tick},
     *  and nothing in here knows what an arbiter is. */
    public static final class Runner {
        /**
         * Per-runner draw pile. It is not cleared on a tier change, so the old tier's remaining
         * verses are drawn first.
         */
        private final List<Verse> deck = new ArrayList<>();
        @Nullable private Verse verse;
        /**
         * -1 is the opening bar, before the verse's first bar has fired. barLength treats it as
         * one plain bar.
         */
        private int index = -1;
        private int barTick;
        @Nullable private String lastId;
        private boolean held;
        private int freeTicks;

        /**
         * lastId survives a reset, so the next shuffle still avoids opening with the previous
         * verse.
         */
        public void reset() {
            verse = null;
            index = -1;
            barTick = 0;
            held = false;
            freeTicks = 0;
            deck.clear();
        }

        /** Pick the opening verse and leave room before the first bar ({@code LEAD_IN}) —
         *  or strike on the next tick when {@code now} is set. */
        public void seed(int tier, RandomSource random, @Nullable Verse opener, boolean now) {
            // An explicit opener skips the deck and leaves lastId unchanged.
            verse = opener != null ? opener : draw(tier, random);
            index = -1;
            held = false;
            int bar = barTicks(tier);
            // Example at tier 1: barTick starts at 60 of 80, so the first bar is due 20 ticks
            // later. With now, a full breath is pre-filled, so one idle tick is enough to fire.
            barTick = now ? bar : Math.max(0, bar - LEAD_IN);
            if (now) {
                freeTicks = BREATH_MIN;
            }
        }

        /** Holds the song until the next idle tick, then resumes near the bar's end. */
        public void interject() {
            held = true;
        }

        /** Advance one tick; returns a bar when that bar is due. {@code busy} is anything
         *  animating — a held song waits for it, and no bar fires while it runs. */
        @Nullable
        public Bar tick(int tier, RandomSource random, boolean busy) {
            if (verse == null) {
                seed(tier, random, null, false);
            }
            // Counts consecutive idle ticks. Any busy tick restarts the breath.
            freeTicks = busy ? 0 : freeTicks + 1;
            if (held) {
                if (busy) {
                    return null;
                }
                held = false;
                // barTick only moves forward here. The release tick itself never fires a bar.
                barTick = Math.max(barTick, barLength(tier) - LEAD_IN);
                return null;
            }
            barTick++;
            if (barTick < barLength(tier)) {
                return null;
            }
            // barTick keeps climbing past the bar length while it waits, so the bar fires on the
            // first quiet tick.
            if (busy || freeTicks < BREATH_MIN) {
                return null; // the bar is due but waits for a quiet breath
            }
            barTick = 0;
            index++;
            if (verse == null || index >= verse.bars().size()) {
                // Records an opener as the last verse, so a fresh shuffle does not start with it
                // again.
                lastId = verse != null ? verse.id() : lastId;
                verse = draw(tier, random);
                index = 0;
            }
            // The next verse's first bar fires on the same tick the old verse ends.
            return verse.bars().get(index);
        }

        private int barLength(int tier) {
            int bars = verse != null && index >= 0 && index < verse.bars().size()
                    ? verse.bars().get(index).bars(tier) : 1;
            return barTicks(tier) * bars;
        }

        /** The next verse off the tier's deck — reshuffled when dry, and the previous
         *  verse never opens the new shuffle. */
        private Verse draw(int tier, RandomSource random) {
            if (deck.isEmpty()) {
                deck.addAll(DECKS.get(Mth.clamp(tier - 1, 0, DECKS.size() - 1)));
                for (int i = deck.size() - 1; i > 0; i--) {
                    // Fisher–Yates shuffle. List.set returns the old element, so this one line is
                    // the swap.
                    deck.set(i, deck.set(random.nextInt(i + 1), deck.get(i)));
                }
                // The deck lists hold no duplicates, so swapping the first two cards is enough to
                // avoid an immediate repeat.
                if (deck.size() > 1 && deck.get(0).id().equals(lastId)) {
                    deck.set(0, deck.set(1, deck.get(0)));
                }
            }
            Verse drawn = deck.remove(0);
            lastId = drawn.id();
            return drawn;
        }

        /** The one-row state readout, including the remaining deck. */
        public String readout(int tier) {
            if (verse == null) {
                return "verse -- (idle)";
            }
            Bar bar = index >= 0 && index < verse.bars().size() ? verse.bars().get(index) : null;
            StringBuilder deckLine = new StringBuilder();
            for (Verse queued : deck) {
                deckLine.append(deckLine.isEmpty() ? "" : ",").append(queued.id());
            }
            return String.format(Locale.ROOT, "verse %s \"%s\" bar %d/%d (%s) %d/%d%s | deck [%s]",
                    verse.id(), verse.name(), Math.max(index, 0) + 1, verse.bars().size(),
                    bar != null ? bar.name() : "opening", barTick, barLength(tier),
                    held ? " HELD" : "", deckLine);
        }

        /** The short form: no name, no deck — just where in the song we are. */
        public String shortReadout(int tier) {
            if (verse == null) {
                return "idle";
            }
            Bar bar = index >= 0 && index < verse.bars().size() ? verse.bars().get(index) : null;
            return verse.id() + " bar " + (Math.max(index, 0) + 1) + "/" + verse.bars().size()
                    + " (" + (bar != null ? bar.name() : "opening") + ") " + barTick + "/" + barLength(tier);
        }
    }
}
