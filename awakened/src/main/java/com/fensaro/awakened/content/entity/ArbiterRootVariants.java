/*
 * Keeps the tuning constants for the Arbiter's root pillars, cage, court and forest, plus one
 * saved record holding the chosen mode and the forest flag. Every read or write fetches that
 * record from the overworld's data storage, creating it on first use, so one setting covers the
 * whole server. Reads with a null server return the defaults, and setters mark the record dirty
 * only when the value actually changes.
 */
package com.fensaro.awakened.content.entity;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Tuning and persisted settings for the Arbiter's root variants: the root
 * {@link Mode} (pillars and/or cage), court roots, and the forest flag. The
 * settings are stored as saved data in the overworld.
 */
public final class ArbiterRootVariants {
    private ArbiterRootVariants() {}

    /**
     * Each mode packs two flags, cage and stand: CLASSIC sets neither, CAGE_PILLARS sets both.
     */
    public enum Mode {
        CLASSIC(false, false),
        PILLARS(false, true),
        CAGE(true, false),
        CAGE_PILLARS(true, true);

        private final boolean cage;
        private final boolean stand;

        Mode(boolean cage, boolean stand) {
            this.cage = cage;
            this.stand = stand;
        }

        public boolean cage() {
            return cage;
        }

        public boolean stand() {
            return stand;
        }

        /**
         * The lowercase name is what gets saved, e.g. CAGE_PILLARS becomes "cage_pillars".
         * Renaming a constant therefore changes stored ids, and older saves then load as CLASSIC
         * through byId.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** Unknown ids fall back to {@link #CLASSIC}. */
        static Mode byId(String id) {
            // A linear scan over the four modes; a null or unknown string matches none of them.
            for (Mode m : values()) if (m.id().equals(id)) return m;
            return CLASSIC;
        }
    }

    // --- Pillar tuning ----------------------------------------------------
    /** How long a stand holds (6 s). */
    public static final int STAND_TICKS = 120;
    /** Stands alive at once. */
    public static final int STAND_CAP = 9;
    public static final int SOLID_AFTER_BURST_TICKS = 2;
    public static final float PILLAR_WIDTH = 0.45f;
    public static final float PILLAR_HEIGHT = 3.2f;

    // --- Cage ----------------------------------------------------------------
    /** Stands ring the boss at this range. */
    public static final double CAGE_RADIUS = 3.0;
    public static final int CAGE_SLOTS = 8;
    public static final int CAGE_ROOTS = 6;
    public static final double CAGE_MIN_SPACING = 1.5;
    public static final float CAGE_VOLUME = 0.7f;

    // --- Court -----------------------------------------------------------------
    public static final int COURT_ROOTS_T2 = 6;
    public static final int COURT_ROOTS_T3 = 10;
    public static final double COURT_MIN_RADIUS = 4.0;
    public static final double COURT_MAX_RADIUS = 16.0;
    public static final double COURT_MIN_SPACING = 3.0;
    public static final int COURT_TRIES = 8;
    public static final float COURT_VOLUME = 0.7f;
    public static final int COURT_GAVEL_MIN = 2;
    public static final int COURT_GAVEL_MAX = 3;
    public static final int COURT_STIR_MIN = 1;
    public static final int COURT_STIR_MAX = 2;

    // --- Forest --------------------------------------------------------------
    public static final int FOREST_TIER = 2;
    public static final int FOREST_STAND_TICKS = 12_000;

    private static final String DATA_ID = "awakened_arbiter_roots";

    public static final class State extends SavedData {
        /**
         * Both fields are optional with defaults, so a record missing a key loads as CLASSIC or
         * false. The mode is stored as its id string.
         */
        static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("mode", Mode.CLASSIC.id()).forGetter(s -> s.mode.id()),
                Codec.BOOL.optionalFieldOf("forest", false).forGetter(s -> s.forest)
        ).apply(i, State::new));

        private Mode mode = Mode.CLASSIC;
        private boolean forest;

        /**
         * Used by TYPE to create a fresh record, with mode CLASSIC and forest false.
         */
        State() {
        }

        State(String mode, boolean forest) {
            this.mode = Mode.byId(mode);
            this.forest = forest;
        }
    }

    private static final SavedDataType<State> TYPE = new SavedDataType<>(DATA_ID, State::new, State.CODEC);

    private static State state(MinecraftServer server) {
        // computeIfAbsent loads the record from the overworld or creates it, so callers never see
        // null.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public static Mode mode(MinecraftServer server) {
        // A null server yields the default without touching storage.
        return server == null ? Mode.CLASSIC : state(server).mode;
    }

    public static boolean forest(MinecraftServer server) {
        return server != null && state(server).forest;
    }

    public static void setMode(MinecraftServer server, Mode mode) {
        State s = state(server);
        // Marking dirty only on a real change avoids needless rewrites of the saved data.
        if (s.mode != mode) {
            s.mode = mode;
            s.setDirty();
        }
    }

    public static void setForest(MinecraftServer server, boolean on) {
        State s = state(server);
        if (s.forest != on) {
            s.forest = on;
            s.setDirty();
        }
    }

    /** Court roots per defendant: the tier's total split between defendants
     *  (at least one each), halved when caged. */
    public static int courtRoots(int tier, int defendants, boolean caged) {
        // Worked example: tier 3 with 3 defendants gives base 10 and a share of 3, and caged gives
        // 1. Tier 2 with 8 defendants gives 6/8 = 0, raised to 1. Zero defendants is treated as
        // one, so tier 2 then gives all 6.
        int base = tier >= 3 ? COURT_ROOTS_T3 : COURT_ROOTS_T2;
        int share = Math.max(1, base / Math.max(1, defendants));
        return caged ? Math.max(1, share / 2) : share;
    }
}
