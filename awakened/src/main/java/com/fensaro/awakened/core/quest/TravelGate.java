package com.fensaro.awakened.core.quest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

/**
 * "Is the player being carried?" — a shared list of suppressors, so travel has one definition wherever it is counted.
 *
 * <p>Suppressors return true when the player is carried; with none registered, travel always counts.
 */
public final class TravelGate {
    /**
     * Copy-on-write lets suppressors register while carried is iterating, without a
     * ConcurrentModificationException.
     */
    private static final List<Predicate<ServerPlayer>> SUPPRESSORS = new CopyOnWriteArrayList<>();

    private TravelGate() {
    }

    /** Register an "is this player being carried?" predicate. */
    public static void register(Predicate<ServerPlayer> suppressor) {
        SUPPRESSORS.add(suppressor);
    }

    /** True if any registered suppressor holds: the player is being carried and travel should not count. */
    public static boolean carried(ServerPlayer player) {
        // Any single suppressor suppresses travel; with an empty list this returns false and
        // travel counts.
        for (Predicate<ServerPlayer> suppressor : SUPPRESSORS) if (suppressor.test(player)) return true;
        return false;
    }
}
