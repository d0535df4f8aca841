/*
 * Turns each surfing rider's yaw change per tick into a smoothed turn, a lean in −1..1 and a
 * vertical bob. turn keeps one Turn record per entity id, advances it once per game tick and
 * interpolates it across partial ticks; carve, riderTurn and riderCarve all build on it. A rider
 * who is no longer surfing loses their record.
 */
package com.fensaro.awakened.client;

import com.fensaro.awakened.content.hydro.HydroVisual;
import com.fensaro.awakened.core.Lab;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public final class HydroSurfMotion {
    private static final float TURN_EASE = 0.30f;
    private static final Lab.Value BOB = Lab.CLIENT.def("hydro.surf.bob", 0.06, 0, 0.5, 0.01);

    private static final float BOB_RATE = 0.28f;
    private static final float FULL_CARVE = 8f;

    /**
     * Holds the previous and current smoothed turn and the tick they belong to; Integer.MIN_VALUE
     * means never updated.
     */
    private static final class Turn {
        float now;
        float before;
        int tick = Integer.MIN_VALUE;
    }

    private static final Map<Integer, Turn> TURNS = new HashMap<>();

    private HydroSurfMotion() {}

    /** The rider's smoothed per-tick yaw change, interpolated across the partial tick. */
    public static float turn(Entity rider, float partialTick) {
        if (!HydroVisual.of(rider).surfing()) {
            TURNS.remove(rider.getId());
            return 0f;
        }
        Turn t = TURNS.computeIfAbsent(rider.getId(), id -> new Turn());
        // It advances only when the tick changes, so many calls in one frame share one update.
        if (t.tick != rider.tickCount) {
            boolean fresh = t.tick == Integer.MIN_VALUE;
            t.tick = rider.tickCount;
            t.before = t.now;
            float rate = Mth.wrapDegrees(rider.getYRot() - rider.yRotO);
            // Each tick moves the smoothed rate 30% of the way to the raw rate: a steady 10° per
            // tick gives 3, then 5.1. The first sample is 0 so a new record does not jump.
            t.now = fresh ? 0f : t.now + (rate - t.now) * TURN_EASE;
            // Past 64 records, every entry except this rider's is dropped, so records of riders
            // that left without clearing cannot pile up.
            if (TURNS.size() > 64) TURNS.keySet().removeIf(id -> id != rider.getId());
        }
        return Mth.lerp(partialTick, t.before, t.now);
    }

    public static final Lab.Value RIDER_DIRECTION = Lab.CLIENT
            .def("hydro.surf.carve_direction", 1.0, -1.0, 1.0, 2.0);

    /** The turn, with its sign flipped when the carve direction setting is negative. */
    public static float riderTurn(Entity rider, float partialTick) {
        return (RIDER_DIRECTION.get() < 0 ? -1f : 1f) * turn(rider, partialTick);
    }

    public static float riderCarve(Entity rider, float partialTick) {
        return (RIDER_DIRECTION.get() < 0 ? -1f : 1f) * carve(rider, partialTick);
    }

    /** The turn scaled to a lean in -1..1. */
    public static float carve(Entity rider, float partialTick) {
        // 8° of turn per tick is a full lean: 4 gives 0.5, and 12 is capped at 1.
        return Mth.clamp(turn(rider, partialTick) / FULL_CARVE, -1f, 1f);
    }

    public static float bob(Entity rider, float partialTick) {
        // Adding the entity id as a phase keeps riders from bobbing in step.
        return BOB.getF() * Mth.sin((rider.tickCount + partialTick) * BOB_RATE + rider.getId());
    }
}
