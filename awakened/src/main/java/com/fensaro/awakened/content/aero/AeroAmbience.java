package com.fensaro.awakened.content.aero;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Shared ambience layer for the Aerokinetic abilities: a server-tick scheduler that runs
 * delayed one-shot beats, plus a list of active per-tick effects.
 *
 * <p>The tick listener is only registered once any effect is queued.</p>
 */
public final class AeroAmbience {

    /** A per-tick effect; return {@code false} to self-expire. */
    @FunctionalInterface
    public interface TickFx {
        boolean tick();
    }

    /**
     * The due time is absolute game time in the beat's own level, so each beat fires by its own
     * dimension's clock.
     */
    private record Beat(long atTick, ServerLevel level, Runnable run) {
    }

    private static final List<TickFx> ACTIVE = new ArrayList<>();
    private static final List<Beat> BEATS = new ArrayList<>();
    private static boolean registered;

    private AeroAmbience() {
    }

    /** Run {@code tick} on the server tick until it returns {@code false} (or the server stops). */
    public static void add(TickFx fx) {
        ensureRegistered();
        ACTIVE.add(fx);
    }

    /** Run {@code beat} {@code delayTicks} game-time ticks from now (one-shot). */
    public static void schedule(ServerLevel level, int delayTicks, Runnable beat) {
        ensureRegistered();
        BEATS.add(new Beat(level.getGameTime() + delayTicks, level, beat));
    }

    private static synchronized void ensureRegistered() {
        if (registered) {
            return;
        }
        registered = true;
        // These listeners are added once for the life of the process. The stop listener empties
        // both lists so nothing queued carries into a later server session.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> onTick());
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            ACTIVE.clear();
            BEATS.clear();
        });
    }

    private static void onTick() {
        if (!BEATS.isEmpty()) {
            // Due beats are pulled out before any of them run. A beat can then schedule further
            // beats without disturbing this iteration, and those are checked from the next tick.
            List<Beat> due = new ArrayList<>();
            Iterator<Beat> it = BEATS.iterator();
            while (it.hasNext()) {
                Beat b = it.next();
                if (b.level().getGameTime() >= b.atTick()) {
                    it.remove();
                    due.add(b);
                }
            }
            for (Beat b : due) {
                b.run().run();
            }
        }
        if (!ACTIVE.isEmpty()) {
            // Iterate a copy so effects may be added while ticking.
            List<TickFx> snapshot = new ArrayList<>(ACTIVE);
            for (TickFx fx : snapshot) {
                if (!fx.tick()) {
                    // Removing the effect here means it is never ticked again. Effects added
                    // during this pass first tick on the next pass.
                    ACTIVE.remove(fx);
                }
            }
        }
    }
}
