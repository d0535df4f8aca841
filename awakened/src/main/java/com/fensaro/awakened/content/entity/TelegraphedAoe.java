package com.fensaro.awakened.content.entity;

import java.util.Iterator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Data-driven telegraphed-AOE state machine. Each zone warms up (the ground-marker VFX + the
 * ramping click cue, drawn by {@link Telegraphs#groundMarker}), then — {@link Telegraphs#PRE_IMPACT_LEAD}
 * ticks before impact — fires its one-shot "danger close" cue over anyone close enough to be hit,
 * detonates, and is dropped. An ability composes "drop N zones" instead of re-deriving the
 * lead-tick arithmetic per attack.
 */
public final class TelegraphedAoe {

    private TelegraphedAoe() {}

    /** The payload fired at detonation. */
    @FunctionalInterface
    public interface Detonation {
        void detonate(ServerLevel level, Mob source, Vec3 center);
    }

    public static final class Zone {
        private final Vec3 center;
        private final double radius;
        private final int color;
        private final int warmupTotal;
        private final Detonation onDetonate;
        private int warmup;

        /** @param warmupTicks ticks of anticipatory ground-marker before detonation (more than 3 so the
         *                     danger-close cue has room to fire before impact). */
        public Zone(Vec3 center, double radius, int warmupTicks, int color, Detonation onDetonate) {
            this.center = center;
            this.radius = radius;
            this.warmup = warmupTicks;
            this.warmupTotal = warmupTicks;
            this.color = color;
            this.onDetonate = onDetonate;
        }
    }

    /**
     * Advance every pending zone one server tick: draw the warmup marker, fire the danger-close cue
     * at the lead-tick mark, detonate at zero, and drop detonated zones. Safe to call every tick.
     */
    public static void tick(ServerLevel level, Mob source, List<Zone> zones) {
        Iterator<Zone> it = zones.iterator();
        while (it.hasNext()) {
            Zone z = it.next();
            // The decrement comes first, so a zone built with N warmup ticks detonates on the Nth
            // call, and its first marker shows N-1 left.
            z.warmup--;
            Telegraphs.groundMarker(level, z.center, z.radius, z.color, Math.max(0, z.warmup), z.warmupTotal);
            // An exact match fires the cue once; with a warmup of 20 it lands on the 17th call.
            // Zones of 3 ticks or fewer never reach it.
            if (z.warmup == Telegraphs.PRE_IMPACT_LEAD) {
                Telegraphs.dangerClose(level, z.center, z.radius);
            }
            // Zero or negative warmup detonates on the first call.
            if (z.warmup <= 0) {
                z.onDetonate.detonate(level, source, z.center);
                // Removal goes through the iterator, so the list must support it. Adding to or
                // removing from the same list inside detonate would break this loop.
                it.remove();
            }
        }
    }
}
