/*
 * Runs waves of delayed blows for each player, held in a map that the caller passes in and shares.
 * launch lands any blows that are already due and stores the wave only if some are still pending.
 * tick must be called once per game tick for each player: it ages every stored wave and lands what
 * has become due. advance is shared by both paths and returns true when a wave is settled, meaning
 * mastery has been awarded for the struck targets and the finished callback has run.
 */
package com.fensaro.awakened.content.kineticcharger;

import com.fensaro.awakened.core.Foes;
import com.fensaro.awakened.core.Harm;
import com.fensaro.awakened.core.progression.MasteryReason;
import com.fensaro.awakened.core.progression.MasterySystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Delayed blows for the kinetic charger. Each blow carries the delay after
 * which {@link #advance} lands it. Once every blow of a wave has resolved,
 * mastery is awarded for the targets that were struck and the optional
 * {@code finished} callback receives them in landing order.
 *
 * <p>Each wave counts its own age in ticks, advanced by {@link #tick}.
 */
final class TimedBlows {
    /**
     * Keyed by player UUID. launch creates a list on first use and tick deletes the key once the
     * list is empty, so the shown code never leaves an empty list behind.
     */
    private final Map<UUID, List<Wave>> waves;

    /**
     * The map is kept as given rather than copied, so the caller sees the same entries.
     */
    TimedBlows(final Map<UUID, List<Wave>> waves) {
        this.waves = waves;
    }

    /** A group of pending blows; {@code finished} is told who was struck once all have resolved. */
    static final class Wave {
        private final Landing landing;
        @Nullable
        private final Consumer<List<LivingEntity>> finished;
        private final List<Blow> pending = new ArrayList<>();
        private final List<LivingEntity> struck = new ArrayList<>();
        /**
         * Starts at 0, so a blow with delay 0 (or less) lands inside launch itself.
         */
        private int age;

        private Wave(final Landing landing, @Nullable final Consumer<List<LivingEntity>> finished) {
            this.landing = landing;
            this.finished = finished;
        }
    }

    @FunctionalInterface
    interface Landing {
        /** Whether the blow actually connected. */
        boolean land(ServerPlayer player, ServerLevel level, LivingEntity target, double distance);
    }

    /**
     * delay is counted in ticks from launch; dist is handed to Landing unchanged.
     */
    record Blow(LivingEntity target, int delay, double dist) {
    }

    /** Whether the target is still alive, in the same level, and allowed to be harmed by the player. */
    static boolean stillLegal(final ServerPlayer player, final ServerLevel level, final LivingEntity target) {
        // The conditions short-circuit left to right, so the Harm and Foes checks run only for a
        // living target in this level.
        return target.isAlive() && target.level() == level
            && Harm.allowed(player, target) && !Foes.fightsFor(player, target);
    }

    void launch(final ServerPlayer player, final List<Blow> blows, final Landing landing) {
        launch(player, blows, landing, null);
    }

    /**
     * Start a wave. Blows that are already due land at once; the wave is only
     * kept for later ticks if some remain. {@code finished} receives who
     * connected once every blow has resolved, in landing order.
     */
    void launch(final ServerPlayer player, final List<Blow> blows, final Landing landing,
                @Nullable final Consumer<List<LivingEntity>> finished) {
        // With no blows, no wave is created and finished is never called.
        if (blows.isEmpty()) return;
        final Wave wave = new Wave(landing, finished);
        wave.pending.addAll(blows);
        // If advance settles the wave at once, finished has already run and the wave is never
        // stored.
        if (!advance(player, wave)) {
            waves.computeIfAbsent(player.getUUID(), id -> new ArrayList<>()).add(wave);
        }
    }

    void tick(final ServerPlayer player) {
        final List<Wave> live = waves.get(player.getUUID());
        if (live == null) return;
        final Iterator<Wave> it = live.iterator();
        while (it.hasNext()) {
            final Wave wave = it.next();
            // The age goes up before advance runs, so a blow with delay 1 lands on the first tick
            // after launch, and one with delay 3 lands on the third.
            wave.age++;
            // The iterator's remove drops settled waves during the loop.
            if (advance(player, wave)) it.remove();
        }
        if (live.isEmpty()) waves.remove(player.getUUID());
    }

    /** Land every blow that is due; settle the wave once none remain. */
    private static boolean advance(final ServerPlayer player, final Wave wave) {
        final ServerLevel level = player.serverLevel();
        // A due blow is removed whether or not Landing reports a hit, so a miss still counts as
        // resolved and is never retried. Blows land in list order, which sets the order of struck.
        wave.pending.removeIf(blow -> {
            if (blow.delay() > wave.age) return false;
            if (wave.landing.land(player, level, blow.target(), blow.dist())) wave.struck.add(blow.target());
            return true;
        });
        if (!wave.pending.isEmpty()) return false;
        // Mastery is skipped when nothing connected.
        if (!wave.struck.isEmpty()) MasterySystem.award(player, MasteryReason.HIT, wave.struck);
        // finished runs even when struck is empty, for example when every blow missed.
        if (wave.finished != null) wave.finished.accept(wave.struck);
        return true;
    }
}
