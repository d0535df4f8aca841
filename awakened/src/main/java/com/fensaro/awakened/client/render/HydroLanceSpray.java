/*
 * Sheds water cubes off a lance into WaterCubeSpray at most once per game tick for each entity. In
 * flight, after its first two ticks, it bursts a few cubes from a random spot on the rear half of
 * the spear, drifting at a fifth of the lance's velocity. Once stuck, it crumbles cubes from a
 * point back along the spear until the drain reaches 1. Both cube counts come from tunable
 * fractional rates, which count turns into whole cubes.
 */
package com.fensaro.awakened.client.render;

import com.fensaro.awakened.content.hydro.HydroLance;
import com.fensaro.awakened.content.hydro.HydroPalette;
import com.fensaro.awakened.core.Lab;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/**
 * The cube spray a {@link HydroLance} sheds, see {@link WaterCubeSpray}.
 * <ul>
 *   <li>While flying, cubes shed from along the spear and drift with it.</li>
 *   <li>Once stuck, cubes crumble off it until it has fully drained.</li>
 *   <li>Throttled to once per game tick per entity, tracked in {@link #LAST}.</li>
 * </ul>
 */
final class HydroLanceSpray {

    private HydroLanceSpray() {
    }

    /**
     * These are cubes per shed call; count turns the fraction into a chance of one extra cube.
     */
    private static final Lab.Value SHED = Lab.CLIENT.def("hydro.lance.shed", 1.2, 0.0, 5.0, 0.1);
    private static final Lab.Value CRUMBLE = Lab.CLIENT.def("hydro.lance.crumble", 2.0, 0.0, 6.0, 0.1);

    /**
     * Ticks a lance must have flown before it sheds.
     */
    private static final float SHED_AFTER = 2f;
    /**
     * How many ticks an entity's entry is kept before it may be pruned.
     */
    private static final long FORGET = 100L;
    /**
     * Minimum spear length used to place a stuck lance's crumble.
     */
    private static final float OFF_FACE = 0.4f;

    /**
     * Last game time each entity id was seen shedding.
     */
    private static final Map<Integer, Long> LAST = new HashMap<>();

    static void shed(HydroLance lance, float partialTick, HydroLanceMesh.Dims dims) {
        if (!(lance.level() instanceof ClientLevel level)) return;
        long now = level.getGameTime();
        // put both records this tick and returns the previous time, so a second render of the same
        // entity in the same game tick returns early here.
        Long last = LAST.put(lance.getId(), now);
        if (last != null && last == now) return;
        // Prune entries for lances not seen lately.
        if (LAST.size() > 64) LAST.values().removeIf(t -> now - t > FORGET || t > now);

        boolean wet = (lance.style() & 0x10) != 0;
        // This is the same 0.8 × opacity surface alpha as HydroLook.paint, lowered by a further
        // 0.9 for the spray.
        WaterCubeSpray.Look look = new WaterCubeSpray.Look(HydroPalette.rgb(wet), 0.8f * HydroPalette.opacity(wet) * 0.9f, 0.3f);

        Vec3 dir = Vec3.directionFromRotation(lance.getXRot(), lance.getYRot());
        Vec3 tip = lance.getPosition(partialTick);
        // Cubes sized off the spear's shaft.
        float cube = dims.shaft() * 2f;
        // Per-lance owner key for the spray.
        Object owner = "hydro_lance" + lance.getId();

        if (lance.isStuck()) {
            float drained = lance.drained(partialTick);
            if (drained >= 1f) return;
            // Back along the spear from the tip, by at least OFF_FACE.
            Vec3 at = tip.add(dir.scale(0.3f - Math.max(dims.length(), OFF_FACE)));
            int n = count(level, CRUMBLE.getF());
            if (n <= 0) return;
            WaterCubeSpray.burst(level, owner, at, Vec3.ZERO,
                    WaterCubeSpray.Burst.of(n, 0.03f, cube * 1.1f).scattered(0.06f).lifted(0.03f).lasting(34).spinning(10f).foamed(0.2f),
                    look);
            return;
        }

        if (lance.flightAge(partialTick) < SHED_AFTER) return;

        int n = count(level, SHED.getF());
        if (n <= 0) return;
        // Somewhere along the rear half of the spear.
        double back = dims.length() * (0.5 + 0.5 * level.getRandom().nextDouble());
        Vec3 drift = lance.getDeltaMovement().scale(0.2);
        WaterCubeSpray.burst(level, owner, tip.subtract(dir.scale(back)), drift,
                WaterCubeSpray.Burst.of(n, 0.035f, cube).scattered(0.05f).lifted(0.02f).lasting(26).spinning(18f).foamed(0.25f),
                look);
    }

    private static int count(ClientLevel level, float rate) {
        int n = (int) rate;
        // The rate is floored and then rounded up at random with a chance equal to its fraction,
        // so 1.2 gives 1 cube, or 2 cubes 20% of the time, and 0 gives none.
        return n + (level.getRandom().nextFloat() < rate - n ? 1 : 0);
    }
}
