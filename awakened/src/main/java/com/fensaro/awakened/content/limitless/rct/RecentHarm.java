/*
 * Keeps a first-in, first-out queue of damage entries stamped with their tick, where an entry
 * counts only while it is at most window ticks old. Every call first runs prune, so stale damage
 * is gone before anything is read or written. consume pays healing against the oldest entries
 * first and splits an entry that is only partly paid. Example: entries of 3 then 2 healed by 4
 * leave one entry of 1 and return 4.
 */
package com.fensaro.awakened.content.limitless.rct;

import java.util.ArrayDeque;

/**
 * A rolling tally of the damage a player has taken within a window of ticks, paid down by
 * healing oldest-first.
 */
final class RecentHarm {

    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    private final int window;

    RecentHarm(int windowTicks) {
        this.window = windowTicks;
    }

    /** Record damage taken now. */
    void add(long now, float amount) {
        prune(now);
        // Zero or negative damage is not recorded, but the prune above still runs.
        if (amount > 0f) entries.addLast(new Entry(now, amount));
    }

    /**
     * Pay down the tally with healed health, oldest damage first.
     *
     * @param healed health actually restored this pulse
     * @return how much of {@code healed} went to paying back recorded damage
     */
    float consume(long now, float healed) {
        prune(now);
        float taxed = 0f;
        // Stops once the heal is used up or there is no damage left to repay, so the result is
        // never more than healed.
        while (healed - taxed > 0f && !entries.isEmpty()) {
            Entry entry = entries.pollFirst();
            float take = Math.min(entry.left(), healed - taxed);
            taxed += take;
            // Put the unpaid remainder back at the front.
            if (entry.left() > take) entries.addFirst(new Entry(entry.at(), entry.left() - take));
        }
        return taxed;
    }

    /** Whether no recent damage is left. */
    boolean isEmpty(long now) {
        prune(now);
        return entries.isEmpty();
    }

    private void prune(long now) {
        // Drop anything older than the window.
        while (!entries.isEmpty() && now - entries.peekFirst().at() > window)
            entries.pollFirst();
    }

    /** @param at   tick the damage arrived
     *  @param left damage not yet paid back */
    private record Entry(long at, float left) {}
}
