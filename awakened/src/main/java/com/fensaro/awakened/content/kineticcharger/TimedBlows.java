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
 * A queue of staggered hits. Moves queue their blows at a per-target delay; each server tick here
 * lands whatever is now due by calling back into the caller, which knows how to land a blow for
 * that move. Waves are independent, so a second wave does not wait on a first.
 */
final class TimedBlows {

    @FunctionalInterface
    interface Landing {
        /** Lands one blow; true when it struck. */
        boolean land(ServerPlayer player, ServerLevel level, LivingEntity target, double dist);
    }

    /** One queued blow: who, how many ticks from the wave starting, and where on the cast ray. */
    record Blow(LivingEntity target, int delay, double dist) {}

    static final class Wave {
        private final Landing landing;
        @Nullable
        private final Consumer<List<LivingEntity>> finished;
        private final List<Blow> pending = new ArrayList<>();
        private final List<LivingEntity> struck = new ArrayList<>();
        private int age;

        private Wave(Landing landing, @Nullable Consumer<List<LivingEntity>> finished) {
            this.landing = landing;
            this.finished = finished;
        }
    }

    /** Still there, in this world, and not off-limits by the intended-target rules. */
    static boolean stillLegal(ServerPlayer player, ServerLevel level, LivingEntity target) {
        return target.isAlive()
                && target.level() == level
                && Harm.allowed(player, target) && !Foes.fightsFor(player, target);
    }

    private final Map<UUID, List<Wave>> waves;

    TimedBlows(Map<UUID, List<Wave>> state) {
        this.waves = state;
    }

    void launch(ServerPlayer player, List<Blow> blows, Landing landing) {
        launch(player, blows, landing, null);
    }

    /**
     * Queue a new wave.
     *
     * @param finished optional; runs once the wave is over, with the targets it struck. It is the
     *     hook for strikes that carry their own effects rather than the single mastery pulse that
     *     fires for a striking wave anyway
     */
    void launch(ServerPlayer player, List<Blow> blows, Landing landing,
                @Nullable Consumer<List<LivingEntity>> finished) {
        if (blows.isEmpty()) {
            return;
        }
        Wave wave = new Wave(landing, finished);
        wave.pending.addAll(blows);
        // Advancing at age 0 lands every delay-0 blow at once. A wave that resolves right away is
        // never stored, and its callbacks still fire inside this call.
        if (!advance(player, wave)) {
            waves.computeIfAbsent(player.getUUID(), id -> new ArrayList<>()).add(wave);
        }
    }

    /** Called once per server tick per player; lands whatever came due. */
    void tick(ServerPlayer player) {
        List<Wave> live = waves.get(player.getUUID());
        if (live == null) {
            return;
        }
        Iterator<Wave> it = live.iterator();
        while (it.hasNext()) {
            Wave wave = it.next();
            // Age is raised before advancing, so a blow with delay d lands on the d-th tick after
            // launch. Launch itself counts as age 0.
            wave.age++;
            if (advance(player, wave)) {
                it.remove();
            }
        }
        // Dropping the empty list keeps the shared map free of entries for players with no waves
        // in flight.
        if (live.isEmpty()) {
            waves.remove(player.getUUID());
        }
    }

    /** @return true once the wave is fully resolved. */
    private static boolean advance(ServerPlayer player, Wave wave) {
        ServerLevel level = player.level();
        // A due blow leaves the queue whether or not it struck. A miss is not retried on a later
        // tick.
        wave.pending.removeIf(blow -> {
            if (blow.delay() > wave.age) {
                return false;
            }
            if (wave.landing.land(player, level, blow.target(), blow.dist())) {
                // The same target is recorded twice if it was queued twice and struck both times.
                wave.struck.add(blow.target());
            }
            return true;
        });
        if (!wave.pending.isEmpty()) {
            return false;
        }
        // Mastery is awarded once per wave, not per blow. The finished hook still runs when
        // nothing struck, and then it gets an empty list.
        if (!wave.struck.isEmpty()) {
            MasterySystem.award(player, MasteryReason.HIT, wave.struck);
        }
        if (wave.finished != null) {
            wave.finished.accept(wave.struck);
        }
        return true;
    }
}
