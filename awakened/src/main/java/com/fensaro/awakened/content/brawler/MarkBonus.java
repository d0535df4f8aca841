package com.fensaro.awakened.content.brawler;

import net.minecraft.world.entity.LivingEntity;

/**
 * The mark's payoff: a flat bonus per brawler move, looked up by the victim's mark and, for a pinned
 * mark, its {@link Mark.Flavour}.
 */
final class MarkBonus {

    private MarkBonus() {}

    /** One move's bonuses: one column per mark, with the pinned mark split by flavour. */
    record Row(float airborne, float grounded, float pinned, float pinnedWall, float pinnedHauled) {
        /** The same number for every pinned flavour. */
        static Row flat(float airborne, float grounded, float pinned) {
            return new Row(airborne, grounded, pinned, pinned, pinned);
        }
    }

    /**
     * Columns are airborne, grounded, pinned, wall-pinned, hauled; e.g. RISING_HOOK pays +0.90 on
     * a hauled pin but +0.40 on a plain one.
     */
    static final Row PUNCH = new Row(+0.30f, +0.30f, +0.30f, +0.40f, +0.30f);

    static final Row RISING_HOOK = new Row(+0.20f, +0.40f, +0.40f, +0.50f, +0.90f);

    static final Row SLEDGE_DROP = new Row(+0.90f, +0.20f, +0.40f, +0.90f, +0.40f);

    static final Row SHOULDER_BARGE = Row.flat(+0.40f, +0.20f, +0.40f);

    static final Row REEL_IN = new Row(+0.50f, +0.20f, +0.40f, +0.50f, +0.40f);

    /** The bonus {@code row} grants on the victim's current mark and flavour, or zero when unmarked. */
    static float of(Row row, LivingEntity target) {
        return of(row, Marks.current(target), Marks.flavour(target));
    }

    /** The bonus {@code row} grants for {@code mark}; a null mark gives zero, a null flavour reads as
     *  {@link Mark.Flavour#NONE}. */
    static float of(Row row, Mark mark, Mark.Flavour flavour) {
        // An unmarked victim gets zero, so callers can add the bonus unconditionally.
        if (mark == null) {
            return 0f;
        }
        return switch (mark) {
            case AIRBORNE -> row.airborne();
            case GROUNDED -> row.grounded();
            // No default branch: a new Mark or Flavour constant fails to compile here until it
            // gets a column.
            case PINNED -> switch (flavour == null ? Mark.Flavour.NONE : flavour) {
                case WALL -> row.pinnedWall();
                case HAULED -> row.pinnedHauled();
                case NONE -> row.pinned();
            };
        };
    }
}
