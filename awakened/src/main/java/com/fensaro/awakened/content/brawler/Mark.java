package com.fensaro.awakened.content.brawler;

/**
 * The mark a brawler leaves on a struck victim. A {@link #PINNED} mark additionally carries a
 * {@link Flavour}; see {@link MarkBonus} for what each mark pays out.
 */
public enum Mark {

    /** Struck and airborne. */
    AIRBORNE,
    /** Struck on the ground. */
    GROUNDED,
    /** Pinned; the {@link Flavour} tells how. */
    PINNED;

    /** For a {@link #PINNED} mark: how it was pinned, or {@link #NONE}. */
    public enum Flavour {
        /**
         * Ordinals are the flavour ids stored in MarkState, so reordering or inserting constants
         * changes what stored and synced ids mean.
         */
        NONE,
        WALL,
        HAULED;

        /** The flavour with ordinal {@code id}, or {@link #NONE} when out of range. */
        public static Flavour byId(int id) {
            Flavour[] all = values();
            return id >= 0 && id < all.length ? all[id] : NONE;
        }
    }

    /** The mark with ordinal {@code id}, or null when out of range. */
    public static Mark byId(int id) {
        Mark[] all = values();
        // MarkState.NONE stores -1, which lands here as null.
        return id >= 0 && id < all.length ? all[id] : null;
    }

    public boolean airborne() {
        return this == AIRBORNE;
    }
}
